/*
 * Holds a call graph tied to one defect instance: the repository id, the defect instance id, the
 * path of the file holding the defect point, a list of nodes and a list of relationships between
 * them. Jackson maps each field to a snake_case JSON key. Each field can be set either through a
 * chaining method that returns this or through a plain setter. The two add methods create their
 * list on first use. equals, hashCode and toString all cover the same five fields.
 */
package com.huawei.codebot.framework.model.graph;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * represent call graph
 */
@Validated
public class NodeCallGraph  {
  /**
   * Jackson reads and writes these fields under the snake_case names given here, not under the
   * Java field names.
   */
  @JsonProperty("repo_id")
  private String repoId = null;

  @JsonProperty("defect_instance_id")
  private String defectInstanceId = null;

  @JsonProperty("defect_point_file_path")
  private String defectPointFilePath = null;

  @JsonProperty("node_infos")
  private List<NodeInfo> nodeInfos = null;

  @JsonProperty("node_relationships")
  private List<NodeRelationship> nodeRelationships = null;

  /**
   * Chaining form of setRepoId: it returns this so several fields can be set in one expression.
   */
  public NodeCallGraph repoId(String repoId) {
    this.repoId = repoId;
    return this;
  }

  public String getRepoId() {
    return repoId;
  }

  public void setRepoId(String repoId) {
    this.repoId = repoId;
  }

  public NodeCallGraph defectInstanceId( String defectInstanceId) {
    this.defectInstanceId = defectInstanceId;
    return this;
  }

  public String getDefectInstanceId() {
    return defectInstanceId;
  }

  public void setDefectInstanceId(String defectInstanceId) {
    this.defectInstanceId = defectInstanceId;
  }

  public NodeCallGraph defectPointFilePath(String defectPointFilePath) {
    this.defectPointFilePath = defectPointFilePath;
    return this;
  }

  public String getDefectPointFilePath() {
    return defectPointFilePath;
  }

  public void setDefectPointFilePath(String defectPointFilePath) {
    this.defectPointFilePath = defectPointFilePath;
  }

  /**
   * The list is stored as given, so later changes the caller makes to that list show up in this
   * graph.
   */
  public NodeCallGraph nodeInfos(List<NodeInfo> nodeInfos) {
    this.nodeInfos = nodeInfos;
    return this;
  }

  public NodeCallGraph addNodeInfosItem(NodeInfo nodeInfosItem) {
    // The list starts as null, so the first add creates an ArrayList and later adds reuse it.
    if (this.nodeInfos == null) {
      this.nodeInfos = new ArrayList<NodeInfo>();
    }
    this.nodeInfos.add(nodeInfosItem);
    return this;
  }

  public List<NodeInfo> getNodeInfos() {
    return nodeInfos;
  }

  public void setNodeInfos(List<NodeInfo> nodeInfos) {
    this.nodeInfos = nodeInfos;
  }

  public NodeCallGraph nodeRelationships(List<NodeRelationship> nodeRelationships) {
    this.nodeRelationships = nodeRelationships;
    return this;
  }

  /**
   * Same lazy creation as addNodeInfosItem; a list set earlier through setNodeRelationships is
   * appended to in place.
   */
  public NodeCallGraph addNodeRelationshipsItem(NodeRelationship nodeRelationshipsItem) {
    if (this.nodeRelationships == null) {
      this.nodeRelationships = new ArrayList<NodeRelationship>();
    }
    this.nodeRelationships.add(nodeRelationshipsItem);
    return this;
  }

  public List<NodeRelationship> getNodeRelationships() {
    return nodeRelationships;
  }

  public void setNodeRelationships(List<NodeRelationship> nodeRelationships) {
    this.nodeRelationships = nodeRelationships;
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The check uses getClass rather than instanceof, so an instance of a subclass never equals a
    // NodeCallGraph.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    NodeCallGraph nodeCallGraph = (NodeCallGraph) obj;
    return Objects.equals(this.repoId, nodeCallGraph.repoId) &&
        Objects.equals(this.defectInstanceId, nodeCallGraph.defectInstanceId) &&
        Objects.equals(this.defectPointFilePath, nodeCallGraph.defectPointFilePath) &&
        Objects.equals(this.nodeInfos, nodeCallGraph.nodeInfos) &&
        Objects.equals(this.nodeRelationships, nodeCallGraph.nodeRelationships);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal graphs get equal hash codes.
    return Objects.hash(repoId, defectInstanceId, defectPointFilePath, nodeInfos, nodeRelationships);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class NodeCallGraph {\n");

    sb.append("    repoId: ").append(toIndentedString(repoId)).append("\n");
    sb.append("    defectInstanceId: ").append(toIndentedString(defectInstanceId)).append("\n");
    sb.append("    defectPointFilePath: ").append(toIndentedString(defectPointFilePath)).append("\n");
    sb.append("    nodeInfos: ").append(toIndentedString(nodeInfos)).append("\n");
    sb.append("    nodeRelationships: ").append(toIndentedString(nodeRelationships)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object obj) {
    if (obj == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, so a nested object's multi-line toString
    // lines up under its field label.
    return obj.toString().replace("\n", "\n    ");
  }
}
