/*
 * A mutable bean that carries one defect record to and from JSON, with each field mapped to a
 * snake_case property name by Jackson annotations. Every field has a getter and setter, and most
 * also have a fluent method that assigns the value and returns this, so calls can be chained. The
 * two add-item methods create their list on first use. The nested StatusEnum converts review
 * states to and from their lowercase JSON text. equals, hashCode and toString are built from the
 * fields, but equals and hashCode read a smaller set of fields than toString prints.
 */
package com.huawei.codebot.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.model.DefectBlockIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * Defect instance as shown in the UI
 */
@Validated
public class UIDefectInstance {
  @JsonProperty("id")
  private String id = null;

  @JsonProperty("repo_id")
  private String repoId = null;

  /**
   * Holds file ids for the defect. When filled through addDefectFileIdItem it holds no duplicates,
   * but the list passed to defectFileId or setDefectFileId is stored as given and is not checked.
   */
  @JsonProperty("defect_file_id")
  private List<String> defectFileId = null;

  @JsonProperty("defect_type")
  private String defectType = null;

  @JsonProperty("defect_description")
  private String defectDescription = null;

  /**
   * Unlike the String fields, line numbers are boxed Integer, so an unset line stays null rather
   * than 0 and is written as null in JSON.
   */
  @JsonProperty("defect_main_line")
  private Integer defectMainLine = null;

  @JsonProperty("fixed_main_line")
  private Integer fixedMainLine = null;

  @JsonProperty("defect_main_file_id")
  private String defectMainFileId = null;

  @JsonProperty("fixed_main_file_id")
  private String fixedMainFileId = null;

  @JsonProperty("detection_tool")
  private String detectionTool = null;

  /**
   * Block list that addDefectBlocksItem appends to. It may hold the same block more than once,
   * because appending does no duplicate check.
   */
  @JsonProperty("defect_blocks")
  private List<DefectBlockIndex> defectBlocks = null;

  @JsonProperty("main_defect_block")
  private DefectBlockIndex mainDefectBlock = null;

  @JsonProperty("main_fixed_block")
  private DefectBlockIndex mainFixedBlock = null;

  /**
   * Fluent form of setId: assigns the value and returns this instance so calls can be chained, for
   * example new UIDefectInstance().id("a").repoId("r").
   */
  public UIDefectInstance id(final String id) {
    this.id = id;
    return this;
  }

  public Integer getFixedMainLine() {
    return fixedMainLine;
  }

  public void setFixedMainLine(Integer fixedMainLine) {
    this.fixedMainLine = fixedMainLine;
  }

  public String getDefectMainFileId() {
    return defectMainFileId;
  }

  public void setDefectMainFileId(String defectMainFileId) {
    this.defectMainFileId = defectMainFileId;
  }

  public String getFixedMainFileId() {
    return fixedMainFileId;
  }

  public void setFixedMainFileId(String fixedMainFileId) {
    this.fixedMainFileId = fixedMainFileId;
  }

  /**
   * Get id
   */
  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public UIDefectInstance repoId(final String repoId) {
    this.repoId = repoId;
    return this;
  }

  /**
   * Get repoId
   */
  public String getRepoId() {
    return repoId;
  }

  public void setRepoId(final String repoId) {
    this.repoId = repoId;
  }

  public UIDefectInstance defectFileId(final List<String> defectFileId) {
    this.defectFileId = defectFileId;
    return this;
  }

  /**
   * Creates the list lazily if it is still null, then appends the item only if contains() finds no
   * equal element. Adding "f1" twice leaves the list as ["f1"]. A null item is stored once as
   * well.
   */
  public UIDefectInstance addDefectFileIdItem(final String defectFileIdItem) {
    if (this.defectFileId == null) {
      this.defectFileId = new ArrayList<String>();
    }
    if (!this.defectFileId.contains(defectFileIdItem)) {
      this.defectFileId.add(defectFileIdItem);
    }
    return this;
  }

  /**
   * Get defectFileId
   */
  public List<String> getDefectFileId() {
    return defectFileId;
  }

  public void setDefectFileId(final List<String> defectFileId) {
    this.defectFileId = defectFileId;
  }

  public UIDefectInstance defectType(final String defectType) {
    this.defectType = defectType;
    return this;
  }

  /**
   * Get defectType
   */
  public String getDefectType() {
    return defectType;
  }

  public void setDefectType(final String defectType) {
    this.defectType = defectType;
  }

  public UIDefectInstance defectDescription(final String defectDescription) {
    this.defectDescription = defectDescription;
    return this;
  }

  /**
   * Get defectDescription
   */
  public String getDefectDescription() {
    return defectDescription;
  }

  public void setDefectDescription(final String defectDescription) {
    this.defectDescription = defectDescription;
  }

  public UIDefectInstance defectMainLine(final Integer defectMainLine) {
    this.defectMainLine = defectMainLine;
    return this;
  }

  /**
   * Get defectMainLine
   */
  public Integer getDefectMainLine() {
    return defectMainLine;
  }

  public void setDefectMainLine(final Integer defectMainLine) {
    this.defectMainLine = defectMainLine;
  }

  public UIDefectInstance detectionTool(final String detectionTool) {
    this.detectionTool = detectionTool;
    return this;
  }

  /**
   * Get detectionTool
   */
  public String getDetectionTool() {
    return detectionTool;
  }

  public void setDetectionTool(final String detectionTool) {
    this.detectionTool = detectionTool;
  }

  public UIDefectInstance defectBlocks(final List<DefectBlockIndex> defectBlocks) {
    this.defectBlocks = defectBlocks;
    return this;
  }

  /**
   * Creates the list lazily like addDefectFileIdItem but always appends, so adding the same block
   * twice yields two entries.
   */
  public UIDefectInstance addDefectBlocksItem(final DefectBlockIndex defectBlocksItem) {
    if (this.defectBlocks == null) {
      this.defectBlocks = new ArrayList<DefectBlockIndex>();
    }
    this.defectBlocks.add(defectBlocksItem);
    return this;
  }

  /**
   * Get defectBlocks
   */
  public List<DefectBlockIndex> getDefectBlocks() {
    return defectBlocks;
  }

  public void setDefectBlocks(final List<DefectBlockIndex> defectBlocks) {
    this.defectBlocks = defectBlocks;
  }

  public UIDefectInstance mainDefectBlock(final DefectBlockIndex mainDefectBlock) {
    this.mainDefectBlock = mainDefectBlock;
    return this;
  }

  public DefectBlockIndex getMainDefectBlock() {
    return mainDefectBlock;
  }

  public void setMainDefectBlock(final DefectBlockIndex mainDefectBlock) {
    this.mainDefectBlock = mainDefectBlock;
  }

  /**
   * Gets or Sets status
   */
  public enum StatusEnum {
    /**
     * Enum FULLY_REVIEWED for value: fully_reviewed
     */
    FULLY_REVIEWED("fully_reviewed"),
    /**
     * Enum NOT_REVIEWED for value: not_reviewed
     */
    NOT_REVIEWED("not_reviewed"),
    /**
     * Enum PARTIALLY_REVIEWED for value: partially_reviewed
     */
    PARTIALLY_REVIEWED("partially_reviewed");

    /**
     * The lowercase text used for this constant in JSON, for example "not_reviewed" for
     * NOT_REVIEWED.
     */
    private String value;

    StatusEnum(final String value) {
      this.value = value;
    }

    @Override
    @JsonValue
    public String toString() {
      return String.valueOf(this.value);
    }

    /**
     * Returns the status whose value equals the given text, or null if none matches.
     *
     * @return StatusEnum
     */
    @JsonCreator
    public static StatusEnum fromValue(final String value) {
      // Jackson calls this through @JsonCreator to read a status. It scans the constants and
      // compares the text exactly, case-sensitive, so "Not_Reviewed" or an unknown string yields
      // null instead of an exception.
      for (final StatusEnum statusEnum : StatusEnum.values()) {
        if (String.valueOf(statusEnum.value).equals(value)) {
          return statusEnum;
        }
      }
      return null;
    }
  }

  /**
   * Review state of the defect, or null when not set or when the incoming text matched no constant
   * in fromValue.
   */
  @JsonProperty("status")
  private StatusEnum status = null;

  @JsonProperty("fix_status")
  private FixStatus fixStatus = null;

  public UIDefectInstance status(final StatusEnum status) {
    this.status = status;
    return this;
  }

  /**
   * Get status
   */
  public StatusEnum getStatus() {
    return status;
  }

  public void setStatus(final StatusEnum status) {
    this.status = status;
  }

  public UIDefectInstance fixStatus(final FixStatus fixStatus) {
    this.fixStatus = fixStatus;
    return this;
  }

  public FixStatus getFixStatus() {
    return this.fixStatus;
  }

  public void setFixStatus(final FixStatus fixStatus) {
    this.fixStatus = fixStatus;
  }

  /**
   * The only field with a non-null default: a new instance reports false from isTree until
   * changed. Passing null to tree or setTree still stores null.
   */
  @JsonProperty("tree")
  private Boolean tree = false;

  public UIDefectInstance tree(final Boolean tree) {
    this.tree = tree;
    return this;
  }

  /**
   * Get tree
   */
  public Boolean isTree() {
    return tree;
  }

  public void setTree(final Boolean isTree) {
    this.tree = isTree;
  }

  /**
   * Two instances are equal when their id, repoId, defectFileId, defectType, defectDescription,
   * defectMainLine, detectionTool, defectBlocks, mainDefectBlock, status, fixStatus and tree are
   * pairwise equal under Objects.equals, where null equals null. defectMainFileId, fixedMainLine,
   * fixedMainFileId and mainFixedBlock are not compared, so instances that differ only in those
   * fields count as equal.
   */
  @Override
  public boolean equals(final java.lang.Object obj) {
    if (this == obj) {
      return true;
    }
    // The getClass comparison rejects subclasses, so a subclass instance is never equal to a plain
    // UIDefectInstance even when all fields match.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    if (!(obj instanceof UIDefectInstance)) {
      return false;
    }
    final UIDefectInstance defectInstance = (UIDefectInstance) obj;
    // List fields are compared element by element in order, so lists with the same ids in a
    // different order make the instances unequal.
    return Objects.equals(this.id, defectInstance.id)
        && Objects.equals(this.repoId, defectInstance.repoId)
        && Objects.equals(this.defectFileId, defectInstance.defectFileId)
        && Objects.equals(this.defectType, defectInstance.defectType)
        && Objects.equals(this.defectDescription, defectInstance.defectDescription)
        && Objects.equals(this.defectMainLine, defectInstance.defectMainLine)
        && Objects.equals(this.detectionTool, defectInstance.detectionTool)
        && Objects.equals(this.defectBlocks, defectInstance.defectBlocks)
        && Objects.equals(this.mainDefectBlock, defectInstance.mainDefectBlock)
        && Objects.equals(this.status, defectInstance.status)
        && Objects.equals(this.fixStatus, defectInstance.fixStatus)
        && Objects.equals(this.tree, defectInstance.tree);
  }

  /**
   * Hashes exactly the twelve fields that equals compares, which keeps equal instances' hash codes
   * equal. Any field added to one method has to be added to the other.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        id,
        repoId,
        defectFileId,
        defectType,
        defectDescription,
        defectMainLine,
        detectionTool,
        defectBlocks,
        mainDefectBlock,
        status,
        fixStatus,
        tree);
  }

  /**
   * Builds a multi-line dump that starts with the header "class DefectInstance {" and has one
   * indented "name: value" line per field, including the four fields equals ignores. Nested values
   * go through toIndentedString so that their own line breaks stay indented.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("class DefectInstance {").append(System.lineSeparator());

    sb.append("    id: ").append(toIndentedString(id)).append(System.lineSeparator());
    sb.append("    repoId: ").append(toIndentedString(repoId)).append(System.lineSeparator());
    sb.append("    defectFileId: ")
        .append(toIndentedString(defectFileId))
        .append(System.lineSeparator());
    sb.append("    defectType: ").append(toIndentedString(defectType)).append(System.lineSeparator());
    sb.append("    defectDescription: ")
        .append(toIndentedString(defectDescription))
        .append(System.lineSeparator());
    sb.append("    defectMainLine: ")
        .append(toIndentedString(defectMainLine))
        .append(System.lineSeparator());
    sb.append("    defectMainFileId: ")
        .append(toIndentedString(defectMainFileId))
        .append(System.lineSeparator());
    sb.append("    fixedMainLine: ")
        .append(toIndentedString(fixedMainLine))
        .append(System.lineSeparator());
    sb.append("    fixedMainFileId: ")
        .append(toIndentedString(fixedMainFileId))
        .append(System.lineSeparator());

    sb.append("    detectionTool: ")
        .append(toIndentedString(detectionTool))
        .append(System.lineSeparator());
    sb.append("    defectBlocks: ")
        .append(toIndentedString(defectBlocks))
        .append(System.lineSeparator());
    sb.append("    mainDefectBlock: ")
        .append(toIndentedString(mainDefectBlock))
        .append(System.lineSeparator());
    sb.append("    mainFixedBlock: ")
        .append(toIndentedString(mainFixedBlock))
        .append(System.lineSeparator());
    sb.append("    status: ").append(toIndentedString(status)).append(System.lineSeparator());
    sb.append("    fixStatus: ").append(toIndentedString(fixStatus)).append(System.lineSeparator());
    sb.append("    tree: ").append(toIndentedString(tree)).append(System.lineSeparator());
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(final java.lang.Object obj) {
    if (obj == null) {
      return "null";
    }
    // Each platform line separator in the value's text is replaced by "\n" plus four spaces. For
    // example, "a" + separator + "b" becomes "a\n    b", so a nested object's extra lines line up
    // under the field. Text that contains a bare "\n" different from the platform separator is
    // left unchanged.
    return obj.toString().replace(System.lineSeparator(), "\n    ");
  }

  public DefectBlockIndex getMainFixedBlock() {
    return mainFixedBlock;
  }

  public void setMainFixedBlock(DefectBlockIndex mainFixedBlock) {
    this.mainFixedBlock = mainFixedBlock;
  }
}
