package com.huawei.codebot.db.utils;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

/**
 * MapUtil
 */
public class MapUtil {

    /**
     * <p>mergeMap.</p>
     *
     * @param map a {@link java.util.Map} object
     * @param mapToMerge a {@link java.util.Map} object
     * @return a {@link com.google.common.collect.Multimap} object
     */
    public static <K,V> Multimap<K,V> mergeMap(Map<K,V> map,Map<K,V> mapToMerge){
        // LinkedHashMultimap keeps insertion order and drops duplicate key/value pairs, so equal
        // values from both maps collapse into one entry.
        Multimap<K,V> mergedMap = LinkedHashMultimap.create();
        for (Map.Entry<K,V> entry:map.entrySet()){
            // Only keys present in both maps are kept; e.g. {a=1,b=2} with {a=3} gives {a=[1,3]}.
            if(mapToMerge.containsKey(entry.getKey())) {
                mergedMap.put(entry.getKey(),entry.getValue());
                mergedMap.put(entry.getKey(),mapToMerge.get(entry.getKey()));
            }
        }
        return mergedMap;
    }

    /**
     * <p>flatValues.</p>
     *
     * @param listMap a {@link java.util.Map} object
     * @param <T> a T object
     * @return a {@link java.util.Map} object
     */
    public static <T> Map<String,T> flatValues(Map<String,List<T>> listMap) {
        Map<String,T> map = Maps.newHashMap();
        for(Map.Entry<String,List<T>> entry:listMap.entrySet()){
            // An empty list adds nothing. A longer list gets index-suffixed keys, e.g. k=[x,y]
            // gives k0=x, k1=y; such a key can equal another key, and the later entry wins.
            if(entry.getValue().size()==1) {
                map.put(entry.getKey(), entry.getValue().get(0));
            }else{
                for(int i=0;i<entry.getValue().size();i++){
                    map.put(entry.getKey()+ i,entry.getValue().get(i));
                }
            }
        }
        return map;
    }

    /**
     * <p>updateKey.</p>
     *
     * @param map a {@link java.util.Map} object
     * @param oldKey a K object
     * @param newKey a K object
     * @param <K> a K object
     * @param <V> a V object
     */
    public static <K,V> void updateKey(Map<K,V> map, K oldKey, K newKey) {
        // A map without oldKey is left as it is.
        if (!map.containsKey(oldKey)) { return; }
        V value = map.remove(oldKey);
        map.put(newKey, value);
    }
}
