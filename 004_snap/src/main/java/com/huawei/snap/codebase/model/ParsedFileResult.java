/*
 * Holds a file path, its hash string and its parsed Chunk list, with Lombok-generated accessors,
 * constructors and builder.
 */
package com.huawei.snap.codebase.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ParsedFileResult {
    private String filePath;
    private String hashCode;
    private List<Chunk> chunks;
}
