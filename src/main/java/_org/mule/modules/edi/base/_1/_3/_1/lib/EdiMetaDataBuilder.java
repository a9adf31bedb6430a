/*
 * Turns an EdiSchema into a tree of Mule dynamic-object metadata. buildStructures puts one object
 * field under the root, adds a list for each schema structure and hands each one to the subclass's
 * buildStructure. buildStructureDetails adds id and name fields plus heading, detail and summary
 * objects, each filled by buildComps, which recurses through loops and groups down to buildSegment
 * and buildSegmentComps for elements and composites. The EdiForm given to the constructor decides
 * which segments are skipped as envelope segments and whether single composites are flattened, and
 * the static table maps schema value types to metadata types.
 */
package _org.mule.modules.edi.base._1._3._1.lib;

import com.garletia.flatfile.lexical.TypeFormatConstants.GenericType;
import com.garletia.flatfile.schema.SchemaJavaValues;
import com.garletia.flatfile.schema.model.Composite;
import com.garletia.flatfile.schema.model.DelimitedCompositeComponent;
import com.garletia.flatfile.schema.model.DelimitedElementComponent;
import com.garletia.flatfile.schema.model.EdiForm;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.model.Element;
import com.garletia.flatfile.schema.model.GroupComponent;
import com.garletia.flatfile.schema.model.LoopWrapperComponent;
import com.garletia.flatfile.schema.model.ReferenceComponent;
import com.garletia.flatfile.schema.model.Segment;
import com.garletia.flatfile.schema.model.SegmentComponent;
import com.garletia.flatfile.schema.model.Structure;
import com.garletia.flatfile.schema.model.StructureComponent;
import com.garletia.flatfile.schema.model.Usage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.common.metadata.datatype.DataType;

import scala.collection.Iterator;
import scala.collection.convert.WrapAsJava$;

/** Provide meta data builders structures for generating dynamic object builders */

public abstract class EdiMetaDataBuilder {
	
	/** Convert generic types to metadata types */
	private static final Map<GenericType, DataType> typeConvert = new HashMap<GenericType, DataType>();
		
	/** Initializes the type translation table */
	static {
		// Only LIST is treated specially, in buildSegmentComps, where it produces a list rather
		// than a simple field; the other entries become simple field types.
		typeConvert.put(GenericType.STRING, DataType.STRING);
		typeConvert.put(GenericType.INTEGER, DataType.INTEGER);
		typeConvert.put(GenericType.REAL, DataType.DECIMAL);
		typeConvert.put(GenericType.DATE, DataType.DATE);
		typeConvert.put(GenericType.DATETIME, DataType.DATE_TIME);
		typeConvert.put(GenericType.BOOLEAN, DataType.BOOLEAN);
		typeConvert.put(GenericType.LIST, DataType.LIST);
	}
	
	/** EDI form */
	protected final EdiForm schemaForm;
		
	/** Constructor stores EDI form */
	public EdiMetaDataBuilder(EdiForm form) { 
		schemaForm = form;
	}
	
	/** Build the structure map */
	public void buildStructures(DynamicObjectBuilder<?> root, String key, boolean input, EdiSchema ediSchema) {			
		// All structures hang under one object field named by key, and each structure becomes a
		// list of objects named by its ident.
		DynamicObjectBuilder<?> structuresMap = root.addDynamicObjectField(key);
		scala.collection.immutable.Map<String, Structure> structures;
		structures = ediSchema.structures();

		Iterator<String> itr;
		itr = ediSchema.structures().keysIterator();

		// Iterate through all structures to create transaction sets
		while (!itr.isEmpty()) {
			String ident = itr.next();					
			
			// The list is keyed by the structure's own ident rather than the map key, and the
			// subclass fills its element object.
			Structure struct = structures.apply(ident);
			DynamicObjectBuilder<?> tranMap;	      
			tranMap = structuresMap.addList(struct.ident()).ofDynamicObject(struct.ident());
			buildStructure(struct, input, tranMap);
		}	    		
	}
	
	/** Structure builder specific to EDI */
	protected abstract void buildStructure(Structure struct, boolean input, DynamicObjectBuilder<?> parent);
	
	/** Build common fields used in all structures for all EDIs */
	protected void buildStructureDetails(Structure struct, DynamicObjectBuilder<?> parent) {			
		parent.addSimpleField(SchemaJavaValues.structureId(), DataType.STRING);
		parent.addSimpleField(SchemaJavaValues.structureName(), DataType.STRING);
		// Each section starts from an empty list so that a missing heading still produces an empty
		// object field under its key.
		java.util.List<StructureComponent> comps = Collections.emptyList();
		
		if (struct.heading().isDefined()) {
			comps = WrapAsJava$.MODULE$.seqAsJavaList(struct.heading().get().items());
		}

		buildComps(comps, SchemaJavaValues.structureHeading(), false, parent);
		// Resetting before each section keeps the previous section's items from being reused when
		// the next section is absent.
		comps = Collections.emptyList();
		
		if (struct.detail().isDefined()) {
			comps = WrapAsJava$.MODULE$.seqAsJavaList(struct.detail().get().items());
		}

		buildComps(comps, SchemaJavaValues.structureDetail(), false, parent);
		comps = Collections.emptyList();
		
		if (struct.summary().isDefined()) {
			comps = WrapAsJava$.MODULE$.seqAsJavaList(struct.summary().get().items());
		}

		buildComps(comps, SchemaJavaValues.structureSummary(), false, parent);
	}
	
	/** Parse components of structure builder object */
	protected void buildComps(java.util.List<StructureComponent> comps, String key, boolean isList, DynamicObjectBuilder<?> parent) {
		DynamicObjectBuilder<?> container;
		
		// The container is added before the loop, so an empty component list still yields the
		// field.
		if (isList) {
			container = parent.addList(key).ofDynamicObject(key);
		} else {
			container = parent.addDynamicObjectField(key);
		}
		
		for (StructureComponent comp : comps) {
			Usage usage = comp.usage();
			
			// Components whose usage carries no user value are left out of the metadata entirely,
			// as are segment components by the same check in buildSegmentComps.
			if (!usage.userValue()) {
				continue;
			}
			
			if (comp instanceof ReferenceComponent) {
				// Special envelope processors used for envelope segments so don't treat as normal segments
				if (!schemaForm.isEnvelopeSegment(((ReferenceComponent) comp).segment().tag())) {
					buildSegment((ReferenceComponent) comp, container);
				}
			} else if (comp instanceof LoopWrapperComponent) {
				LoopWrapperComponent wrapComp = (LoopWrapperComponent) comp;
				// A loop wrapper recurses into its wrapped sequence under the wrapped key; a count
				// of 1 gives one object, and any other count, such as 5, gives a list.
				buildComps(WrapAsJava$.MODULE$.seqAsJavaList(wrapComp.wrapped().seq().items()), wrapComp.wrapped().key(), 
						wrapComp.count() != 1, container);
			} else if (comp instanceof GroupComponent) {
				GroupComponent groupComp = (GroupComponent) comp;
				// Groups follow the same rule, keyed by the group's own key.
				buildComps(WrapAsJava$.MODULE$.seqAsJavaList(groupComp.seq().items()), groupComp.key(), groupComp.count() != 1, container);
			} else {
				throw new IllegalStateException("Structure component of unknown type");
			}
		}
	}

	/** Parse components of segment builder object */
	protected void buildSegment(ReferenceComponent comp, DynamicObjectBuilder<?> parent) {
		Segment segment = comp.segment();
		DynamicObjectBuilder<?> container;
		
		// Any count other than 1 makes a list whose element type is named by the segment name,
		// while a single occurrence is a plain object under the component key.
		if (comp.count() != 1) {
			container = parent.addList(comp.key()).ofDynamicObject(segment.name());					
		} else {
			container = parent.addDynamicObjectField(comp.key());
		}
		
		buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(segment.components()), container);
	}

	/** Parse components of segment builder object */
	protected void buildSegmentComps(java.util.List<SegmentComponent> comps, DynamicObjectBuilder<?> parent) {
		for (SegmentComponent comp : comps) 
		{
			if (!comp.usage().userValue()) continue;
			
			if (comp instanceof DelimitedElementComponent) {
				Element element = ((DelimitedElementComponent) comp).element();					
				DataType dataType = typeConvert.get(element.typeFormat().genericType());
				
				if (dataType == DataType.LIST) {
					// Add an array all the way down
					parent.addList(comp.key()).ofDynamicObject("varies");
				} else {
					// The label joins key and name, so key BEG01 with name Purpose reads "BEG01 -
					// Purpose".
					parent.addSimpleField(comp.key(), dataType).setLabel(comp.key() + " - " + comp.name());
				}
			} else if (comp instanceof DelimitedCompositeComponent) {
				Composite subComp = ((DelimitedCompositeComponent) comp).composite();
				DynamicObjectBuilder<?> container;

				// A single composite is flattened into the parent when the form inlines composites, else
				// it is an object under its key; repeated ones become a list
				if (comp.count() == 1 && schemaForm.inlineComposites()) {
					container = parent;
				} else if (comp.count() == 1) {
					container = parent.addDynamicObjectField(comp.key());
				} else {
					// Repeated composites become a list whose element type name joins component
					// name and composite ident, such as "Quantity : C186".
					container = parent.addList(comp.key()).ofDynamicObject(comp.name() + " : " + subComp.ident());
				}

				// When inlined, the composite's elements are added straight to the segment's
				// container, sharing its field namespace.
				buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(subComp.components()), container);
			} else {
				throw new IllegalStateException("Segment component of unknown type");
			}
		}
	}
}
