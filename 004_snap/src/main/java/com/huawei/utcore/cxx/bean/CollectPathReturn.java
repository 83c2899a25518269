package com.huawei.utcore.cxx.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One execution path collected from a C/C++ function: key is the path text as put in the prompt,
 * value the name of the branch its tests cover.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollectPathReturn {
    private String key;

    private String value;
}
