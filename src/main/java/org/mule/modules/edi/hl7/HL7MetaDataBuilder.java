/*
 * Builds a dynamic-object description, for one metadata key, of the map that the module's
 * operations consume or produce. Every key gets the delimiter and structure-id fields, plus a Data
 * object holding one entry per loaded structure. The InMessage key also gets a structure-name
 * field, the built-in ACK structure, the built-in 2.5 MSH fields and a list of HL7Error.
 */
package org.mule.modules.edi.hl7;

import _org.mule.modules.edi.base._1._3._1.lib.EdiMetaDataBuilder;

import com.garletia.flatfile.schema.model.EdiForm;
import com.garletia.flatfile.schema.model.Structure;
import com.garletia.flatfile.schema.model.StructureComponent;
import com.garletia.flatfile.schema.hl7.HL7Error;
import com.garletia.flatfile.schema.hl7.HL7SchemaDefs;
import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.hl7tools.DocumentTestHL7;

import java.util.List;

import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.builder.DefaultMetaDataBuilder;
import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.common.metadata.datatype.DataType;

import scala.collection.convert.WrapAsJava$;

/**
 * Meta data builder for HL7.
 */
public class HL7MetaDataBuilder extends EdiMetaDataBuilder {

    private final List<Structure> messageStructures;
    private final MetaDataKey metaDataKey;

    public HL7MetaDataBuilder(MetaDataKey key, List<Structure> structs) {
        super(EdiForm.convertEdiForm("HL7"));
        messageStructures = structs;
        metaDataKey = key;
    }

    public DefaultMetaData build() {
        DynamicObjectBuilder<?> root = new DefaultMetaDataBuilder().createDynamicObject(metaDataKey.getId());
        root.addSimpleField(SchemaJavaValues.delimiterCharacters(), DataType.STRING);
        root.addSimpleField(SchemaJavaValues.structureId(), DataType.STRING);
        // InMessage is the static key declared on the read operation, so only parsed output is
        // described with these extra fields.
        if ("InMessage".equals(metaDataKey.getId())) {
            root.addSimpleField(SchemaJavaValues.structureName(), DataType.STRING);
            //Add ACK.
            buildStructure(DocumentTestHL7.msg25ACK(), true, root);
            final DynamicObjectBuilder<?> mshMap = (DynamicObjectBuilder<?>) root.addDynamicObjectField(HL7SchemaDefs.mshKey());
            buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(DocumentTestHL7.segMSH25().components()), mshMap);
            root.addList(SchemaJavaValues.errorListKey()).ofPojo(HL7Error.class);
        }
        //Add each message.
        final DynamicObjectBuilder<?> structuresMap = (DynamicObjectBuilder<?>) root.addDynamicObjectField("Data");
        for (Structure struct : messageStructures) {
            buildStructure(struct, false, structuresMap);
        }
        return new DefaultMetaData(root.build());
    }

    @Override
    protected void buildStructure(Structure structure, boolean addErrors, DynamicObjectBuilder<?> container) {
        // Only the heading items are described and addErrors is not used; the structure's ident
        // names the entry in the container.
        List<StructureComponent> comps = WrapAsJava$.MODULE$.seqAsJavaList(structure.heading().get().items());
        buildComps(comps, structure.ident(), false, container);
    }
}
