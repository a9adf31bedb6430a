/*
 * Describes the shape of X12 EDI messages as Mule dynamic-object metadata, on top of the shared
 * EDI metadata builder. build lays out the root map differently for reading and writing. On read
 * it adds the delimiters field, the generated functional acknowledgments, the generated and
 * received TA1 acknowledgments and a root error list. On write it adds the TA1 acknowledgments to
 * send plus interchange and group headers. Both paths then add a transactions map filled from the
 * schema's version. buildStructure, an override of the base hook, nests ISA, GS and ST header
 * fields before the structure's own details.
 */
package org.mule.modules.edi.x12;

import _org.mule.modules.edi.base._1._3._1.lib.EdiMetaDataBuilder;

import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.model.Structure;
import com.garletia.flatfile.schema.x12.X12Acknowledgment;
import com.garletia.flatfile.schema.x12.X12Error;
import com.garletia.flatfile.schema.x12.X12SchemaDefs;

import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.common.metadata.builder.DynamicObjectFieldBuilder;
import org.mule.common.metadata.datatype.DataType;

import scala.collection.convert.WrapAsJava$;

/**
 * Metadata definition builder
 *
 */

public class X12MetaDataBuilder extends EdiMetaDataBuilder {

    /**
     * Supplies the EDI form passed to the base builder and the version used to key the
     * transactions map.
     */
    private final EdiSchema schema;
    /**
     * Structure of the functional acknowledgment transaction, used only on read for each entry of
     * the generated functional acks list.
     */
    private final Structure ackTrans;

    public X12MetaDataBuilder(EdiSchema ediSchema, Structure ackTran) {
        super(ediSchema.ediVersion().ediForm());
        schema = ediSchema;
        ackTrans = ackTran;
    }

    /**
     * Adds a list of X12Error POJOs under the error list key of the given container. It is always
     * added at the root on read, and inside headers only when errors are requested.
     */
    private void addErrors(DynamicObjectBuilder container) {
        container.addList(SchemaJavaValues.errorListKey()).ofPojo(X12Error.class);
    }

    /**
     * Nests the ISA segment's components under the interchange key instead of flattening them into
     * the container.
     */
    private void addInterchangeHeader(DynamicObjectBuilder container, boolean withErrors) {
        
        DynamicObjectFieldBuilder inter = container.addDynamicObjectField(SchemaJavaValues.interchangeKey());
        buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(X12SchemaDefs.ISASegment().components()), inter);
        if (withErrors)
            addErrors(inter);
    }

    private void addGroupHeader(DynamicObjectBuilder container, boolean withErrors) {
        DynamicObjectFieldBuilder group = container.addDynamicObjectField(SchemaJavaValues.groupKey());
        buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(X12SchemaDefs.GSSegment().components()), group);
        if (withErrors)
            addErrors(group);
    }

    /**
     * isReading picks the layout: on read each TA1 acknowledgment carries its own interchange
     * header, while on write the root also gets interchange and group headers. Every header here
     * is built with withErrors false.
     */
    public void build(DynamicObjectBuilder root, boolean isReading, boolean generate999) {
        if (isReading) {
            root.addSimpleField(SchemaJavaValues.delimiterCharacters(), DataType.STRING);

            DynamicObjectBuilder ackMap = root.addList(SchemaJavaValues.functionalAcksGenerated()).ofDynamicObject(ackTrans.ident());
            // details is false, so the acknowledgment's ISA, GS and container get no error lists.
            buildStructure(ackTrans, false, ackMap);

            DynamicObjectBuilder generatedTa1Map = root.addList(SchemaJavaValues.interchangeAcksGenerated()).ofDynamicObject(X12Acknowledgment.segTA1().tag());
            buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(X12Acknowledgment.segTA1().components()), generatedTa1Map);
            addInterchangeHeader(generatedTa1Map, false);

            DynamicObjectBuilder receivedTa1Map = root.addList(SchemaJavaValues.interchangeAcksReceived()).ofDynamicObject(X12Acknowledgment.segTA1().tag());
            buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(X12Acknowledgment.segTA1().components()), receivedTa1Map);
            addInterchangeHeader(receivedTa1Map, false);

            addErrors(root);
        }
        else {
            DynamicObjectBuilder ta1Map = root.addList(SchemaJavaValues.interchangeAcksToSend()).ofDynamicObject(X12Acknowledgment.segTA1().tag());
            buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(X12Acknowledgment.segTA1().components()), ta1Map);
            addInterchangeHeader(ta1Map, false);
            addInterchangeHeader(root, false);
            addGroupHeader(root, false);
        }
        DynamicObjectFieldBuilder verMap = root.addDynamicObjectField(X12SchemaDefs.transactionsMap());
        // The version map key is the form's key of the schema version, e.g. X12 version 005010 gives
        // key v005010.
        buildStructures(verMap, schema.ediVersion().ediForm().versionKey(schema.ediVersion().version()), isReading, schema);
    }

    /**
     * Adds interchange and group headers, then ST set fields, then the structure's details. When
     * details is true, the ISA header, the GS header and the container itself each get an error
     * list.
     */
    @Override
    protected void buildStructure(Structure structure, boolean details, DynamicObjectBuilder container) {
        addInterchangeHeader(container, details);
        addGroupHeader(container, details);
        if (details)
            addErrors(container);

        // ST fields sit in their own nested object under the set key, next to the interchange and
        // group objects.
        DynamicObjectFieldBuilder set = container.addDynamicObjectField(X12SchemaDefs.setKey());
        buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(X12SchemaDefs.STSegment().components()), set);

        buildStructureDetails(structure, container);
    }

}
