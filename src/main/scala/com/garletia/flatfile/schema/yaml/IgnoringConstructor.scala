/*
 * Reads YAML while ignoring local tags by wrapping SnakeYAML's handler for unregistered tags.
 * Nodes whose tag starts with "!KnownTag" still go to the saved handler, and any other node is
 * built by its kind as a plain string, list or map.
 */
package com.garletia.flatfile.schema.yaml

import org.yaml.snakeyaml.nodes.{Node, NodeId, Tag}
import org.yaml.snakeyaml.constructor.{AbstractConstruct, Construct, Constructor}
import org.yaml.snakeyaml.error.YAMLException

/** Constructor for SnakeYAML that ignores local tags. */
class IgnoringConstructor extends Constructor() {
  /**
   * Saved before the put below, so the replacement can still delegate to it.
   */
  val original: Construct = yamlConstructors.get(null)
  yamlConstructors.put(
    null,
    new AbstractConstruct() {
      def construct(node: Node): AnyRef = {
        if (node.getTag.startsWith("!KnownTag")) {
          original.construct(node)
        } else {
          node.getNodeId match {
            case NodeId.scalar   => yamlConstructors.get(Tag.STR).construct(node)
            case NodeId.sequence => yamlConstructors.get(Tag.SEQ).construct(node)
            case NodeId.mapping  => yamlConstructors.get(Tag.MAP).construct(node)
            case _               => throw new YAMLException("Unexpected node")
          }
        }
      }
    }
  )
}
