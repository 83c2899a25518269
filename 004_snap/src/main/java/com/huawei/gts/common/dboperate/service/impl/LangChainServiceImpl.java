package com.huawei.gts.common.dboperate.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.gts.common.dto.LangChainDTO;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Local store of code elements (the local syntax-tree results): rows are saved by the indexer and found by
 * column values.
 */
public final class LangChainServiceImpl {
    private static final LangChainServiceImpl INSTANCE = new LangChainServiceImpl();

    private final List<LangChainDTO> rows = new CopyOnWriteArrayList<>();

    private LangChainServiceImpl() {
    }

    public static LangChainServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Saves a row.
     *
     * @param row row
     */
    public void save(LangChainDTO row) {
        rows.add(row);
    }

    /**
     * Rows whose columns equal every given value (column names as the fields of {@link LangChainDTO}).
     *
     * @param columns column name to value; null or empty matches every row
     * @return matching rows
     */
    public List<LangChainDTO> findByColumn(Map<String, Object> columns) {
        return rows.stream().filter(row -> matches(row, columns)).collect(Collectors.toList());
    }

    private static boolean matches(LangChainDTO row, Map<String, Object> columns) {
        if (columns == null || columns.isEmpty()) {
            return true;
        }
        JSONObject values = (JSONObject) JSON.toJSON(row);
        return columns.entrySet().stream()
            .allMatch(entry -> Objects.equals(String.valueOf(entry.getValue()), values.getString(entry.getKey())));
    }
}
