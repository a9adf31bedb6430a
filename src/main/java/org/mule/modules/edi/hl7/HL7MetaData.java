/*
 * Supplies metadata for the module's operations: the keys are the base class's standard set, and
 * each key's metadata is built by HL7MetaDataBuilder from the module's loaded structures, so it is
 * only complete once the module has started.
 */
package org.mule.modules.edi.hl7;

import _org.mule.modules.edi.base._1._3._1.lib.BaseEdiMetaData;

import java.util.List;

import javax.inject.Inject;

import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;

/**
 * Self loading metadata resolver for HL7
 */
public class HL7MetaData extends BaseEdiMetaData {

    @Inject
    protected HL7EdiModule module;

    @Override
    public HL7EdiModule getModule() {
        return module;
    }

    public void setModule(HL7EdiModule connector) {
        this.module = connector;
    }

    @Override
    public List<MetaDataKey> getMetaDataKeys() {
        return getStandardMetaDataKeys();
    }

    @Override
    public MetaData getMetaData(MetaDataKey key) {
        return new HL7MetaDataBuilder(key, module.getMessageStructures()).build();
    }
}
