/*
 * Writes CSV files in Apache Commons CSV's default format. The map, multiset and multimap helpers
 * each turn their input into a list of string rows and hand it to writeRecords, which does the
 * only file I/O. A failed write is logged and not rethrown, so callers get no sign of it.
 */
package com.huawei.codebot.framework.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成csv文件的工具类
 */

public class CSVUtil {
  private static final Logger logger = LoggerFactory.getLogger(CSVUtil.class);

  public static void writeRecords(String filePath, Iterable<?> values) {
    // FileWriter replaces any existing file, and the try-with-resources block closes the printer
    // and the writer even when printing fails.
    try (CSVPrinter writer = new CSVPrinter(new FileWriter(filePath), CSVFormat.DEFAULT)) {
      writer.printRecords(values);
    } catch (IOException e) {
      logger.error("Fail to write into csv file " + filePath);
    }
  }

  public static <K, V> void writeMap(String filePath, Map<K, V> map) {
    List<List<String>> records = Lists.newArrayList();
    for (Map.Entry<K, V> entry : map.entrySet()) {
      // One two-column row per entry, holding the key and the value as strings, e.g. {a=1} gives
      // the row a,1.
      records.add(Lists.newArrayList(entry.getKey().toString(), entry.getValue().toString()));
    }
    writeRecords(filePath, records);
  }

  public static <T> void writeMultiset(String filePath, Multiset<T> multiset) {
    List<List<String>> records = Lists.newArrayList();
    // One row per distinct element with its occurrence count, so a multiset holding x three times
    // gives x,3.
    for (Multiset.Entry<T> entry : multiset.entrySet()) {
      records
          .add(Lists.newArrayList(entry.getElement().toString(), String.valueOf(entry.getCount())));
    }
    writeRecords(filePath, records);
  }

  public static <K, V> void writeMultimap(String filePath, Multimap<K, V> multimap) {
    List<List<String>> records = Lists.newArrayList();
    for (K key : multimap.keySet()) {
      // Rows vary in length: the key comes first, then every value stored under it, so a key with
      // two values gives a row of three cells.
      List<String> record = Lists.newArrayList(key.toString());
      for (V value : multimap.get(key)) {
        record.add(value.toString());
      }
      records.add(record);
    }
    writeRecords(filePath, records);
  }
}
