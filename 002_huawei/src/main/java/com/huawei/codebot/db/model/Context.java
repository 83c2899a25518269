/*
 * Keeps a list of values per String key. add appends, complement fills only keys not yet present,
 * update replaces a key's values with a single one, and clear empties everything. Lists handed in,
 * or taken from another Context, are stored as they are and not copied, so two contexts can share
 * one list.
 */
package com.huawei.codebot.db.model;

import com.google.common.collect.Maps;
import com.huawei.codebot.db.utils.MapUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 		Context stores attributes flexibly as key to list-of-values entries.
 */

public class Context implements Serializable{

    /**
     * Serializing a Context also serializes every stored value, so each value must be
     * Serializable.
     */
    private static final long serialVersionUID = -2515853407270643149L;
    private Map<String, List<Object>> contextMap = Maps.newHashMap();

    public boolean containsKey(String contextKey){
        return contextMap.containsKey(contextKey);
    }

    /**
     * Returns the live map, so changes made through it affect this Context.
     */
    public Map<String, List<Object>> getAll(){
        return contextMap;
    }

    public Map<String, Object> flatMap() {
        return MapUtil.flatValues(contextMap);
    }

    /**
     * Throws NullPointerException for an absent key and IndexOutOfBoundsException when the key's
     * list is empty.
     */
    public Object getFirst(String contextKey){
        return contextMap.get(contextKey).get(0);
    }

    public List<Object> get(String contextKey){
        return contextMap.get(contextKey);
    }


    public void add(String contextKey, Object contextValue) {
        if (!contextMap.containsKey(contextKey)){
            List<Object> contextValues = new ArrayList<>();
            contextMap.put(contextKey, contextValues);
        }
        List<Object> existingCtxValues = contextMap.get(contextKey);
        existingCtxValues.add(contextValue);
    }

    /**
     * A new key keeps the caller's list object itself, so later add(key, value) calls write into
     * that list; an unmodifiable list makes them throw.
     */
    public void add(String contextKey, List<Object> contextValues) {
        if (!contextMap.containsKey(contextKey)) {
            contextMap.put(contextKey, contextValues);
            return;
        } 
        List<Object> existingCtxValues = contextMap.get(contextKey);
        existingCtxValues.addAll(contextValues);
    }

    /**
     * For keys new to this context, the other context's list is shared, so later additions under
     * that key show up in both.
     */
    public void add(Context context){
        for (Map.Entry<String, List<Object>> entry : context.getAll().entrySet()){
            add(entry.getKey(), entry.getValue());
        }
    }



    public void complement(Context context){
        for (Map.Entry<String, List<Object>> entry : context.getAll().entrySet()){
            // add value only when context map does not contain the key
            if (contextMap.containsKey(entry.getKey())) {
                continue;
            }
            add(entry.getKey(), entry.getValue());
        }
    }


    public void remove(String contextKey){
        contextMap.remove(contextKey);
    }


    /**
     * Replaces all values with one: a key holding [a, b] updated with c holds [c], in a fresh
     * list.
     */
    public void update(String contextKey, Object contextValue){
        if (!containsKey(contextKey)) {
            add(contextKey, contextValue);
            return;
        }
        remove(contextKey);
        add(contextKey, contextValue);
    }

    public Map<String, List<Object>> getContextMap() {
        return contextMap;
    }

    public void setContextMap(Map<String, List<Object>> contextMap) {
        this.contextMap = contextMap;
    }


    /**
     * Each value list is cleared before its entry is removed, so a list shared with another
     * Context or with a caller is emptied there too.
     */
    public void clear() {
        if(contextMap != null && !contextMap.isEmpty() ) {
        	Iterator<Map.Entry<String, List<Object>>> iter = contextMap.entrySet().iterator();
    		while (iter.hasNext()) {
    			Map.Entry<String, List<Object>> entry = iter.next();
    			List<Object> val = entry.getValue();
    			if (val != null) {
    				val.clear();
    			}
    			iter.remove();
    		}   
        }
        
    }
}
