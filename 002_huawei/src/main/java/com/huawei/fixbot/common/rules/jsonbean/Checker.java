/*
 * Pairs a tool and a checker name with an Arg array; toString lists the args through
 * Arrays.toString and prints null if the array is unset.
 */
package com.huawei.fixbot.common.rules.jsonbean;

import java.util.Arrays;

public class Checker {
    public String tool;
    public String checker;
    public Arg[] args;

    @Override
    public String toString() {
        return "Checker{" +
                "tool='" + tool + '\'' +
                ", checker='" + checker + '\'' +
                ", args=" + Arrays.toString(args) +
                '}';
    }
}
