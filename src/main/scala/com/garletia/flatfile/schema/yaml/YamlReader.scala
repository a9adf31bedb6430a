/*
 * Reads a YAML schema into an EdiSchema. The Loader first loads the imports recursively and merges
 * them into a base schema. It then indexes the local element, composite and segment definitions by
 * id. The element, composite and segment methods build each id lazily and at most once, so
 * references resolve in any order and all reach the same object. Structures are built last, and
 * every local definition is then forced into the result. addCodeSets uses Rebuild to copy a
 * finished schema with extra codes merged into its elements, rebuilding composites, segments and
 * structures around the changed elements.
 */
package com.garletia.flatfile.schema.yaml

import java.io._
import java.util

import com.garletia.flatfile.schema.DataMap
import com.garletia.flatfile.schema.model._
import com.garletia.flatfile.schema.model.mutable.{SyntaxRule, SegmentComponent => MutableComponent}
import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Reads YAML schemas (ESL): the form and version, imported schemas (found beside the schema, in the
 * base paths or on the class path), then elements, composites, segments and structures, which may
 * refer to each other by id in any order or be defined in place. The converter turns the form text
 * into the form.
 */
class YamlReader(val converter: EdiFormConverter = EdiForm) extends YamlDefs {
  def this() = this(EdiForm)

  private type RawMap = util.Map[String, Object]

  private def raw(value: Any): RawMap = value.asInstanceOf[RawMap]

  /**
   * A single map where a list is expected counts as a one-item list; null gives an empty list; any
   * other value throws.
   */
  private def rawList(value: Any): List[RawMap] = value match {
    case null => Nil
    case list: util.List[_] => list.asScala.toList.map(raw)
    case map: util.Map[_, _] => List(raw(map))
    case v => throw new IllegalArgumentException(s"expected a list, found '$v'")
  }

  private def str(map: RawMap, key: String): Option[String] = Option(map.get(key)).map(_.toString)

  /**
   * Strings are trimmed and parsed, so "12 " gives 12, while a non-numeric string throws
   * NumberFormatException.
   */
  private def int(map: RawMap, key: String): Option[Int] = map.get(key) match {
    case null => None
    case n: Number => Some(n.intValue)
    case v => Some(v.toString.trim.toInt)
  }

  private def load(reader: Reader): RawMap = raw(new Yaml(new IgnoringConstructor).load[Object](reader))

  def loadYaml(reader: Reader, basePaths: List[String]): EdiSchema = loadYaml(reader, basePaths, false)

  /** Read a schema; with generateKeys the data keys of structure components are their idents (made unique). */
  def loadYaml(reader: Reader, basePaths: List[String], generateKeys: Boolean): EdiSchema =
    // The Loader does all its work on construction; schema is its finished result.
    new Loader(load(reader), basePaths, generateKeys).schema

  /** A schema or code set file by path, in the base paths or on the class path. */
  private def findInput(path: String, basePaths: List[String]): Option[InputStream] =
    // Base paths are tried in order, and an empty base means the path as given. The first existing
    // file wins. The caller must close the returned stream.
    basePaths.map(base => if (base.isEmpty) new File(path) else new File(base, path)).find(_.isFile) match {
      case Some(file) => Some(new FileInputStream(file))
      // With no file found, the path is looked up on the class path, with any leading slash
      // removed.
      case None => Option(getClass.getClassLoader.getResourceAsStream(path.stripPrefix("/")))
    }

  private class Loader(top: RawMap, basePaths: List[String], generateKeys: Boolean) {
    /**
     * Each import is loaded with the same base paths and key setting, and its stream is closed
     * even when loading fails.
     */
    private val imported = rawListOfText(top.get(importsKey)).map { path =>
      val input = findInput(path, basePaths).getOrElse(throw new FileNotFoundException(s"Imported schema $path not found"))
      try loadYaml(new InputStreamReader(input, "UTF-8"), basePaths, generateKeys) finally input.close()
    }
    /**
     * The form comes from the form key, else from the first import; with neither, loading fails.
     */
    val form: EdiForm = str(top, formKey).map(converter.convertEdiForm).orElse(imported.headOption.map(_.ediVersion.ediForm))
      .getOrElse(throw new IllegalArgumentException("Schema has no form"))
    val version = EdiSchemaVersion(form, str(top, versionKey).getOrElse(""))
    /**
     * Imports are merged left to right onto an empty schema of this version.
     */
    private val base = imported.foldLeft(new EdiSchema(version))(_ merge _)

    /**
     * Entries without an id are keyed by the empty string; when ids repeat, the later entry wins.
     */
    private def byId(list: List[RawMap]) = list.map(m => str(m, idKey).getOrElse("") -> m).toMap
    /**
     * The top map itself counts as one definition when it has an id and one of the given keys, so
     * a file may hold just one segment or one structure.
     */
    private def defines(keys: String*) = top.containsKey(idKey) && keys.exists(top.containsKey)
    private val elementDefs = byId(rawList(top.get(elementsKey)))
    private val compositeDefs = byId(rawList(top.get(compositesKey)))
    private val segmentDefs = byId(rawList(top.get(segmentsKey)) ++ (if (defines(valuesKey)) List(top) else Nil))
    private val structureDefs = rawList(top.get(structuresKey)) ++
      (if (defines(headingKey, detailKey, summaryKey, dataKey, areasKey)) List(top) else Nil)

    private val elements = mutable.Map[String, Element]()
    private val composites = mutable.Map[String, Composite]()
    private val segments = mutable.Map[String, Segment]()

    /**
     * Local definitions take precedence over imported ones. The result is cached, so each id is
     * built once, and an unknown id throws.
     */
    def element(id: String): Element = elements.getOrElseUpdate(id, elementDefs.get(id).map(buildElement)
      .orElse(base.elements.get(id)).getOrElse(throw new IllegalArgumentException(s"Unknown element '$id'")))

    def composite(id: String): Composite = composites.getOrElseUpdate(id, compositeDefs.get(id).map(buildComposite)
      .orElse(base.composites.get(id)).getOrElse(throw new IllegalArgumentException(s"Unknown composite '$id'")))

    def segment(id: String): Segment = segments.getOrElseUpdate(id, segmentDefs.get(id).map(buildSegment)
      .orElse(base.segments.get(id)).getOrElse(throw new IllegalArgumentException(s"Unknown segment '$id'")))

    def buildElement(m: RawMap): Element = {
      // A codeSet must be a map or absent; any other value fails the match with a MatchError.
      val codes = m.get(codeSetKey) match {
        case null => Map[String, String]()
        case cs: util.Map[_, _] => cs.asScala.map { case (k, v) => k.toString -> String.valueOf(v) }.toMap
      }
      // The form reads the value format from the type text and the whole definition map.
      val typ = str(m, typeKey).getOrElse(throw new IllegalArgumentException(s"Element without type: $m"))
      Element(str(m, idKey).getOrElse(""), str(m, nameKey).getOrElse(""),
        form.readFormat(typ, new DataMap(m.asInstanceOf[util.Map[String, Any]], None)), codes)
    }

    def buildComposite(m: RawMap): Composite = {
      val id = str(m, idKey).getOrElse("")
      val comps = buildComps(id, rawList(m.get(valuesKey)))
      // A composite without maxLength gets 0.
      Composite(id, str(m, nameKey).getOrElse(""), comps, buildRules(m, comps), int(m, maxLengthKey).getOrElse(0))
    }

    def buildSegment(m: RawMap): Segment = {
      val id = str(m, idKey).getOrElse("")
      val tag = str(m, tagKey).getOrElse(id)
      // The segment tag stands in as the parent id of the component keys when the segment has no
      // id.
      val comps = buildComps(if (id.isEmpty) tag else id, rawList(m.get(valuesKey)))
      val name = str(m, nameKey).getOrElse("")
      str(m, variantTagKey) match {
        case Some(vtag) => VariantSegment(id, vtag, name, comps, buildRules(m, comps))
        case None => Segment(id, tag, name, comps, buildRules(m, comps))
      }
    }

    private def buildRules(m: RawMap, comps: List[SegmentComponent]): List[Rule] =
      // Each rule needs a type (otherwise .get throws) and an items list of component positions
      // parsed as integers.
      MutableComponent.buildRules(rawList(m.get(rulesKey)).map(r => SyntaxRule(str(r, typeKey).get,
        r.get(itemsKey).asInstanceOf[util.List[Object]].asScala.toList.map(_.toString.toInt))), comps, form.inlineComposites())

    private def usage(m: RawMap) = str(m, usageKey).map(Usage.convertUsage).getOrElse(Usage.OptionalUsage)

    /**
     * The unbounded marker ">1" gives 0, and an absent count gives 1.
     */
    private def count(m: RawMap) = str(m, countKey) match {
      case Some(`unboundedCount`) => 0
      case Some(n) => n.toInt
      case None => 1
    }

    def buildComps(parentId: String, list: List[RawMap]): List[SegmentComponent] = list.zipWithIndex.map { case (m, index) =>
      // Explicit positions are honoured only by forms that use them; otherwise the third component
      // gets position 3.
      val position = (if (form.usePositions) int(m, positionKey) else None).getOrElse(index + 1)
      val name = str(m, nameKey)
      val target: Either[Element, Composite] = (str(m, idKey), str(m, idRefKey)) match {
        // An idRef names an element when it is defined locally or imported; otherwise it is
        // resolved as a composite and throws if unknown.
        case (_, Some(ref)) => if (elementDefs.contains(ref) || base.elements.contains(ref)) Left(element(ref)) else Right(composite(ref))
        // A definition in place is its own (HIPAA segments define one element id with other code sets); the
        // first one also stands for the id.
        case (Some(id), _) if m.containsKey(valuesKey) => Right(inPlace(composites, id, buildComposite(m)))
        // An id with no values is defined in place as an element.
        case (Some(id), _) => Left(inPlace(elements, id, buildElement(m)))
        // Without an id, the definition is built for this component only and is not registered.
        case (None, _) => if (m.containsKey(valuesKey)) Right(buildComposite(m)) else Left(buildElement(m))
      }
      // A component defined in place takes its name from its definition.
      val nm = if (str(m, idRefKey).isDefined) name else None
      val compName = name.getOrElse(target.fold(_.name, _.name))
      val id = target.fold(_.ident, _.ident)
      // The data key is derived by the form from the parent id, the component id, the name and the
      // position.
      val key = form.keyName(parentId, id, compName, position)
      val controlVal = str(m, controlValKey)
      target match {
        case Left(elem) if form.fixed =>
          // In fixed forms, value falls back to tagValue, and the presence of a tagValue key is
          // passed as a separate flag.
          FixedElementComponent(elem, nm, key, position, usage(m), count(m), str(m, valueKey).orElse(str(m, tagValueKey)),
            m.containsKey(tagValueKey), controlVal)
        case Left(elem) => DelimitedElementComponent(elem, nm, key, position, usage(m), count(m), str(m, valueKey),
          str(m, variantValueKey).contains("true"))
        case Right(comp) if form.fixed => FixedCompositeComponent(comp, nm, key, position, usage(m), count(m), controlVal)
        case Right(comp) => DelimitedCompositeComponent(comp, nm, key, position, usage(m), count(m))
      }
    }

    /**
     * The first definition is stored under the id, and element(id) or composite(id) then returns
     * it. Later in-place definitions with the same id are used only where they stand.
     */
    private def inPlace[T](defs: mutable.Map[String, T], id: String, value: T): T = {
      defs.getOrElseUpdate(id, value)
      value
    }

    private def position(m: RawMap, key: String, area: String): Option[SegmentPosition] =
      str(m, key).map(DefinedPosition(area, _))

    /**
     * Each structure gets its own key generator, so generated keys are unique within a structure
     * only.
     */
    def buildStructure(m: RawMap): Structure = {
      val keys = new IdentKeyGenerator
      def structKey(ident: String, pos: SegmentPosition, group: Boolean) =
        if (generateKeys) Some(keys.structKey(ident, pos, group)) else None
      lazy val areaDefs: Map[String, RawMap] = rawList(m.get(areasKey)).map(a => str(a, areaCodeKey).get -> a).toMap
      lazy val areaSeqs: mutable.Map[String, StructureSequence] = mutable.Map()

      def group(g: RawMap, area: String): GroupComponent = {
        val ident = str(g, groupIdKey).get
        // Group items are keyed one level down, which keeps keys inside a group separate from
        // those outside it.
        keys.pushLevel()
        val items = buildItems(rawList(g.get(itemsKey)), area)
        keys.popLevel()
        val pos = position(g, positionKey, area)
        // Without its own position, a group's key uses the position of its first item, so a group
        // with no items throws here.
        GroupComponent(ident, usage(g), count(g), form.sequence(items, Some(ident)),
          structKey(ident, pos.getOrElse(items.head.position), true), pos)
      }

      def buildItems(list: List[RawMap], area: String): List[StructureComponent] = list.map { item =>
        // Items without a position get an empty slot in the current area.
        val pos = position(item, positionKey, area).getOrElse(DefinedPosition(area, ""))
        // Checks run in order: wrapperId, then groupId, then areaRef, and anything else is a
        // segment, referenced or defined in place.
        if (item.containsKey(wrapIdKey)) {
          val wrapped = group(rawList(item.get(groupKey)).head, area)
          // The open and close segments are the form's loop wrapper segments, and the end position
          // defaults to the start position.
          LoopWrapperComponent(segment(form.loopWrapperStart), segment(form.loopWrapperEnd), pos,
            position(item, endPositionKey, area).getOrElse(pos), usage(item), str(item, wrapIdKey).get, wrapped)
        } else if (item.containsKey(groupIdKey)) group(item, area)
        else if (item.containsKey(areaRefKey)) {
          val ref = str(item, areaRefKey).get
          // A reference to an area becomes a group named by the area code, sharing that area's
          // cached sequence.
          GroupComponent(ref, usage(item), count(item), areaSequence(ref), None, position(item, positionKey, area), Some(ref))
        } else {
          val seg = str(item, idRefKey) match {
            case Some(id) => segment(id)
            case None => buildSegment(item)
          }
          ReferenceComponent(seg, pos, usage(item), count(item), structKey(seg.ident, pos, false))
        }
      }

      // Sequences are cached per area code, and an unknown code throws NoSuchElementException.
      def areaSequence(code: String): StructureSequence = areaSeqs.getOrElseUpdate(code, {
        val a = areaDefs(code)
        str(a, areaRefKey) match {
          // An area that only refers to another area, with no items of its own, becomes a single
          // mandatory group holding that area.
          case Some(ref) if !a.containsKey(itemsKey) => form.sequence(List(GroupComponent(ref, MandatoryUsage, 1,
            areaSequence(ref), None, None, Some(ref))), None)
          case _ => form.sequence(buildItems(rawList(a.get(itemsKey)), code), None)
        }
      })

      val areas: Map[String, StructureSequence] =
        // Without an areas key, the heading, data, detail and summary keys map to the standard
        // areas; data is read into the heading area as well.
        if (m.containsKey(areasKey)) areaDefs.keys.map(code => code -> areaSequence(code)).toMap
        else List(headingKey -> Structure.headingArea, dataKey -> Structure.headingArea, detailKey -> Structure.detailArea,
          summaryKey -> Structure.summaryArea).filter(k => m.containsKey(k._1)).map { case (key, area) =>
            area -> form.sequence(buildItems(rawList(m.get(key)), area), None)
          }.toMap
      Structure(str(m, idKey).getOrElse(""), str(m, nameKey).getOrElse(""), str(m, classKey), areas, version)
    }

    val schema: EdiSchema = {
      // Structures are built first. The forced lookups below then add any local definitions that
      // no structure referenced.
      val structures = structureDefs.map(buildStructure)
      // Where ids repeat, local definitions replace imported ones in the result, because the right
      // side of ++ wins.
      EdiSchema(version, base.elements ++ elementDefs.keys.map(id => id -> element(id)),
        base.composites ++ compositeDefs.keys.map(id => id -> composite(id)),
        base.segments ++ segmentDefs.keys.map(id => id -> segment(id)),
        base.structures ++ structures.map(s => s.ident -> s))
    }
  }

  /**
   * A single value stands as a one-item list of import paths.
   */
  private def rawListOfText(value: Any): List[String] = value match {
    case null => Nil
    case list: util.List[_] => list.asScala.toList.map(_.toString)
    case v => List(v.toString)
  }

  /**
   * Add the code sets of the file codesets.esl in the folder path (a map from element id to its
   * codes and their texts) to the elements of the schema; without such a file the schema stays as
   * it is.
   */
  def addCodeSets(schema: EdiSchema, path: String, basePaths: List[String]): EdiSchema =
    // An empty path means the code sets file is looked up directly; otherwise it is looked up in
    // the named folder.
    findInput(if (path.isEmpty) YamlReader.codeSetsFile else path + "/" + YamlReader.codeSetsFile, basePaths) match {
      case None => schema
      case Some(input) =>
        val sets = try load(new InputStreamReader(input, "UTF-8")) finally input.close()
        // Each entry maps an element id to its codes, with every text converted by String.valueOf.
        val codes = sets.asScala.map { case (id, cs) =>
          id -> raw(cs).asScala.map { case (k, v) => k -> String.valueOf(v) }.toMap
        }
        // Codes from the file are added to the element's own codes and replace any it already has
        // with the same code; elements with no entry are left as they are.
        new Rebuild(schema.ediVersion.ediForm, e => codes.get(e.ident).fold(e)(cs => e.copy(codeSet = e.codeSet ++ cs)))
          .schema(schema)
    }

  /** Rebuilds a schema with its elements changed. */
  private class Rebuild(form: EdiForm, fix: Element => Element) {
    /**
     * Caches are keyed by the original composite or segment, so shared definitions are rebuilt
     * once and stay shared in the copy.
     */
    private val comps = mutable.Map[Composite, Composite]()
    private val segs = mutable.Map[Segment, Segment]()

    /**
     * Rules are rebuilt from their codes and positions against the new components, so they point
     * at the rebuilt components.
     */
    private def rules(old: List[Rule], comps: List[SegmentComponent]) =
      MutableComponent.buildRules(old.map(r => SyntaxRule(r.code, r.components.map(_.position))), comps, form.inlineComposites())

    def component(c: SegmentComponent): SegmentComponent = c match {
      case e: DelimitedElementComponent => e.copy(elem = fix(e.element))
      case e: FixedElementComponent => e.copy(elm = fix(e.element))
      case d: DelimitedCompositeComponent => d.copy(comp = composite(d.composite))
      case f: FixedCompositeComponent => f.copy(comp = composite(f.composite))
    }

    def composite(c: Composite): Composite = comps.getOrElseUpdate(c, {
      val cs = c.components.map(component)
      Composite(c.ident, c.name, cs, rules(c.rules, cs), c.maxLength)
    })

    def segment(s: Segment): Segment = segs.getOrElseUpdate(s, {
      val cs = s.components.map(component)
      s match {
        case v: VariantSegment => VariantSegment(v.ident, v.tag, v.name, cs, rules(v.rules, cs), v.varIdent)
        case _ => Segment(s.ident, s.tag, s.name, cs, rules(s.rules, cs))
      }
    })

    def item(c: StructureComponent): StructureComponent = c match {
      case r: ReferenceComponent => r.copy(segment = segment(r.segment))
      case g: GroupComponent => g.copy(seq = sequence(g.seq, Some(g.ident)))
      // The wrapper's open and close segments and its wrapped group are all rebuilt, and the group
      // keeps its type.
      case w: LoopWrapperComponent => w.copy(open = segment(w.open), close = segment(w.close),
        wrapped = item(w.wrapped).asInstanceOf[GroupComponent])
    }

    def sequence(seq: StructureSequence, group: Option[String]): StructureSequence = form.sequence(seq.items.map(item), group)

    /**
     * Elements are changed directly in the element map. Composites, segments and structure
     * sequences are rebuilt through the caches, so the same objects appear in the maps and in the
     * structures.
     */
    def schema(s: EdiSchema): EdiSchema = EdiSchema(s.ediVersion, s.elements.map { case (k, e) => k -> fix(e) },
      s.composites.map { case (k, c) => k -> composite(c) }, s.segments.map { case (k, g) => k -> segment(g) },
      s.structures.map { case (k, st) => k -> Structure(st.ident, st.name, st.group,
        st.areas.map { case (a, q) => a -> sequence(q, None) }, st.version) })
  }
}

object YamlReader {
  /** A schema's input and the paths its imports are looked up in. */
  case class InputSource(input: InputStream, prefixPaths: List[String])

  /**
   * Name of the code sets file that addCodeSets looks for.
   */
  val codeSetsFile = "codesets.esl"

  /** Find a schema as a file (imports then looked up in its folder first) or as a class path resource. */
  def findSchema(path: String): InputSource = {
    val file = new File(path)
    // A schema read from a file looks up its imports in its own folder first, then by the path as
    // given; a resource looks them up only by the path as given. The caller owns the returned
    // stream.
    if (file.isFile) InputSource(new FileInputStream(file), List(file.getAbsoluteFile.getParent, ""))
    else Option(getClass.getClassLoader.getResourceAsStream(path.stripPrefix("/"))) match {
      case Some(input) => InputSource(input, List(""))
      case None => throw new FileNotFoundException(s"Schema $path not found as a file or resource")
    }
  }
}
