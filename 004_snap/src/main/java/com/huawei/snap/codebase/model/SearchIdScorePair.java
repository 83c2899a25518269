/*
 * Pairs a numeric id with a float score; Lombok generates accessors, equality, constructors and a
 * builder.
 */
package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SearchIdScorePair {
    private long id;
    private float score;
}
