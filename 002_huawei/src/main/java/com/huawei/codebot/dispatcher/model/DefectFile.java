/*
 * Models one source file's defects inside a repository as a Jackson-mapped bean with snake_case
 * JSON keys: identifiers, the defect instance ids, two lists of fix blocks, the resolving users
 * and a review status. Each property has a getter, a setter and a fluent method that sets it and
 * returns this, so calls can be chained. Each list also has an add method that creates the list on
 * first use. sortDefectBlocks reorders both block lists in place by LINE_COMPARATOR, and equals,
 * hashCode and toString all cover the eight stored fields.
 */
package com.huawei.codebot.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.huawei.codebot.framework.model.DefectBlock;
import com.huawei.codebot.framework.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.validation.annotation.Validated;

@Validated
public class DefectFile {
    /**
     * 修复块排序
     */
    public void sortDefectBlocks() {
        // Sorts in place, and the setters and fluent methods store list references as given, so a
        // list handed in by a caller is reordered too. Both lists must be non-null before this
        // call, or Collections.sort throws NullPointerException, for example when only auto blocks
        // were ever added.
        Collections.sort(autoFixedBlocks, LINE_COMPARATOR);
        Collections.sort(manualFixedBlocks, LINE_COMPARATOR);
    }

    /**
     * Orders blocks by the absolute value of their start line and breaks ties by the signed value,
     * so a negative start comes before the positive start of the same size; for starts 5, -3 and 3
     * the order is -3, 3, 5. Start lines must be non-null, since Math.abs unboxes them.
     */
    public static final java.util.Comparator<DefectBlock> LINE_COMPARATOR = (block1, block2) -> {
        int absStart1;
        int absStart2;
        absStart1 = Math.abs(block1.getDefectBlockStartLine());
        absStart2 = Math.abs(block2.getDefectBlockStartLine());
        if (absStart1 < absStart2) {
            return -1;
        } else if (absStart2 < absStart1) {
            return 1;
        } else {
            // Reached only when the absolute values match, so the two starts are either equal or
            // opposite in sign; compareTo is then negative when block1 holds the negative start.
            return block1.getDefectBlockStartLine().compareTo(block2.getDefectBlockStartLine());
        }
    };

    @JsonProperty("id")
    private String id = null;

    @JsonProperty("repo_id")
    private String repoId = null;

    @JsonProperty("file_path")
    private String filePath = null;

    /**
     * Ids of the defect instances in this file; addDefectInstancesItem keeps it free of
     * duplicates, but the setter and fluent method accept any list as given.
     */
    @JsonProperty("defect_instances")
    private List<String> defectInstances = null;

    /**
     * Stays null until it is set or the first add call runs, and sortDefectBlocks needs it
     * non-null.
     */
    @JsonProperty("auto_fixed_blocks")
    private List<DefectBlock> autoFixedBlocks = null;

    @JsonProperty("manual_fixed_blocks")
    private List<DefectBlock> manualFixedBlocks = null;

    @JsonProperty("resolvers")
    private List<User> resolvers = null;

    /**
     * 文件缺陷状态
     */
    public enum StatusEnum {
        FULLY_REVIEWED("fully_reviewed"),

        NOT_REVIEWED("not_reviewed"),

        PARTIALLY_REVIEWED("partially_reviewed");

        private String value;

        StatusEnum(String value) {
            this.value = value;
        }

        /**
         * Jackson calls this to read a status string; it scans all three constants and returns
         * null instead of throwing for an unknown or null text, so such input leaves status null.
         */
        @com.fasterxml.jackson.annotation.JsonCreator
        public static StatusEnum fromValue(String text) {
            for (StatusEnum b : StatusEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }

        @Override
        @JsonValue
        public String toString() {
            return String.valueOf(value);
        }
    }

    @JsonProperty("status")
    private StatusEnum status = null;

    public DefectFile id(String id) {
        this.id = id;
        return this;
    }

    /**
     * 文件缺陷ID.
     *
     * @return id
     **/
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DefectFile repoId(String repoId) {
        this.repoId = repoId;
        return this;
    }

    /**
     * 缺陷文件所在仓ID.
     *
     * @return repoId
     **/
    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public DefectFile filePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    /**
     * 缺陷所在文件的路径.
     *
     * @return filePath
     **/
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public DefectFile defectInstances(List<String> defectInstances) {
        this.defectInstances = defectInstances;
        return this;
    }

    public DefectFile addDefectInstancesItem(String defectInstancesItem) {
        if (this.defectInstances == null) {
            this.defectInstances = new ArrayList<String>();
        }
        // Linear, equals-based check: adding the same id twice leaves one entry, whereas the block
        // and resolver add methods append duplicates.
        if (!this.defectInstances.contains(defectInstancesItem)) {
            this.defectInstances.add(defectInstancesItem);
        }
        return this;
    }

    /**
     * 缺陷实例列表.
     *
     * @return defectInstances
     **/
    public List<String> getDefectInstances() {
        return defectInstances;
    }

    public void setDefectInstances(List<String> defectInstances) {
        this.defectInstances = defectInstances;
    }

    public DefectFile autoFixedBlocks(List<DefectBlock> autoFixedBlocks) {
        this.autoFixedBlocks = autoFixedBlocks;
        return this;
    }

    public DefectFile addAutoFixedBlocksItem(DefectBlock autoFixedBlocksItem) {
        // Created on the first add as an ArrayList, which supports both appending and the in-place
        // sort.
        if (this.autoFixedBlocks == null) {
            this.autoFixedBlocks = new ArrayList<DefectBlock>();
        }
        this.autoFixedBlocks.add(autoFixedBlocksItem);
        return this;
    }

    public List<DefectBlock> getAutoFixedBlocks() {
        return autoFixedBlocks;
    }

    public void setAutoFixedBlocks(List<DefectBlock> autoFixedBlocks) {
        this.autoFixedBlocks = autoFixedBlocks;
    }

    public DefectFile manualFixedBlocks(List<DefectBlock> manualFixedBlocks) {
        this.manualFixedBlocks = manualFixedBlocks;
        return this;
    }

    public DefectFile addManualFixedBlocksItem(DefectBlock manualFixedBlocksItem) {
        if (this.manualFixedBlocks == null) {
            this.manualFixedBlocks = new ArrayList<DefectBlock>();
        }
        this.manualFixedBlocks.add(manualFixedBlocksItem);
        return this;
    }

    public List<DefectBlock> getManualFixedBlocks() {
        return manualFixedBlocks;
    }

    public void setManualFixedBlocks(List<DefectBlock> manualFixedBlocks) {
        this.manualFixedBlocks = manualFixedBlocks;
    }

    public DefectFile resolvers(List<User> resolvers) {
        this.resolvers = resolvers;
        return this;
    }

    public DefectFile addResolversItem(User resolversItem) {
        if (this.resolvers == null) {
            this.resolvers = new ArrayList<User>();
        }
        this.resolvers.add(resolversItem);
        return this;
    }

    /**
     * 修复人列表.
     *
     * @return resolvers
     **/
    public List<User> getResolvers() {
        return resolvers;
    }

    public void setResolvers(List<User> resolvers) {
        this.resolvers = resolvers;
    }

    public DefectFile status(StatusEnum status) {
        this.status = status;
        return this;
    }

    /**
     * 文件缺陷状态.
     *
     * @return status
     **/
    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    @Override
    public boolean equals(java.lang.Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DefectFile defectFile = (DefectFile) obj;
        // Compares all eight fields; lists compare element by element in order, so two files
        // holding the same blocks in a different order are unequal until both are sorted.
        return Objects.equals(this.id, defectFile.id) && Objects.equals(this.repoId,
                defectFile.repoId) && Objects.equals(this.filePath,
                defectFile.filePath) && Objects.equals(this.defectInstances,
                defectFile.defectInstances) && Objects.equals(this.autoFixedBlocks,
                defectFile.autoFixedBlocks) && Objects.equals(this.manualFixedBlocks,
                defectFile.manualFixedBlocks) && Objects.equals(this.resolvers,
                defectFile.resolvers) && Objects.equals(this.status, defectFile.status);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, including the mutable lists, so adding items or
        // sorting after the object is placed in a hash set or map changes its hash.
        return Objects.hash(id, repoId, filePath, defectInstances, autoFixedBlocks, manualFixedBlocks, resolvers,
                status);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DefectFile {").append(System.lineSeparator());

        sb.append("    id: ").append(toIndentedString(id)).append(System.lineSeparator());
        sb.append("    repoId: ").append(toIndentedString(repoId)).append(System.lineSeparator());
        sb.append("    filePath: ").append(toIndentedString(filePath)).append(System.lineSeparator());
        sb.append("    defectInstances: ").append(toIndentedString(defectInstances)).append(System.lineSeparator());
        sb.append("    autoFixedBlocks: ").append(toIndentedString(autoFixedBlocks)).append(System.lineSeparator());
        sb.append("    manualFixedBlocks: ").append(toIndentedString(manualFixedBlocks)).append(System.lineSeparator());
        sb.append("    resolvers: ").append(toIndentedString(resolvers)).append(System.lineSeparator());
        sb.append("    status: ").append(toIndentedString(status)).append(System.lineSeparator());
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces (except the first line).
     */
    private String toIndentedString(java.lang.Object obj) {
        if (obj == null) {
            return "null";
        }
        // Replaces each platform line separator in a nested value's text with a newline plus four
        // spaces, so a multi-line nested toString lines up under its field label; a null field
        // prints as null.
        return obj.toString().replace(System.lineSeparator(), "\n    ");
    }
}
