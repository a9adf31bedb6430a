/*
 * Serves design-time metadata for the module by delegating to HL7MetaData. getMetaDataKeys
 * collects the keys and tags each with the HL7MetaData category, and getMetaData accepts only keys
 * carrying that category and asks HL7MetaData for the matching type. Each call builds its own
 * HL7MetaData bound to this adapter, so the two methods share no state. Failures never escape
 * either method: any exception is wrapped in a FAILURE result with a failure type and the original
 * exception.
 */
package org.mule.modules.edi.hl7.generated.adapters;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.DefaultResult;
import org.mule.common.Result;
import org.mule.common.metadata.ConnectorMetaDataEnabled;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataFailureType;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.key.property.TypeDescribingProperty;
import org.mule.common.metadata.property.StructureIdentifierMetaDataModelProperty;
import org.mule.devkit._3._9._0.internal.metadata.MetaDataGeneratorUtils;
import org.mule.modules.edi.hl7.HL7MetaData;

public class HL7EdiModuleConfigBasicAdapter
    extends HL7EdiModuleProcessAdapter
    implements ConnectorMetaDataEnabled
{


    public Result<List<MetaDataKey>> getMetaDataKeys() {
        try {
            List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey> ();
            HL7MetaData hl7MetaData = new HL7MetaData();
            hl7MetaData.setModule(this);
            // fillCategory stamps the "HL7MetaData" category onto every key, and getMetaData later
            // relies on exactly that string to route a key back here.
            gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(hl7MetaData.getMetaDataKeys(), "HL7MetaData"));
            return new DefaultResult<List<MetaDataKey>>(gatheredMetaDataKeys, Result.Status.SUCCESS);
        } catch (Exception e) {
            return new DefaultResult<List<MetaDataKey>>(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
        }
    }

    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        try {
            MetaData metaData = null;
            TypeDescribingProperty property = ((TypeDescribingProperty) metaDataKey.getProperty(TypeDescribingProperty.class));
            // The cast assumes a DefaultMetaDataKey; any other key class throws
            // ClassCastException, which the catch turns into a FAILURE result.
            String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
            if (category == null) {
                throw new Exception(("Invalid key type. There is no matching category for ["+ metaDataKey.getId()+("]. All keys must contain a category with any of the following options:[HL7MetaData]")));
            }
            if (category.equals("HL7MetaData")) {
                HL7MetaData hl7MetaData = new HL7MetaData();
                hl7MetaData.setModule(this);
                metaData = hl7MetaData.getMetaData(metaDataKey);
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                return new DefaultResult<MetaData>(metaData);
            }
            // Reached only for a non-null category other than HL7MetaData; for example, a key
            // categorised "Other" fails with that name quoted at the end of the message.
            throw new Exception(((("Invalid key type. There is no matching category for ["+ metaDataKey.getId())+("]. All keys must contain a category with any of the following options:[HL7MetaData]"))+", but found ["+ category)+("] instead"));
        } catch (Exception e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
        }
    }

}
