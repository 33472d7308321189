/*
 * Holds shared argument checks for the domain records: each helper returns the value it accepted,
 * or throws NullPointerException for a missing required value and IllegalArgumentException for one
 * out of range.
 */
package com.minonor.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class DomainValues {
  private DomainValues(){}
  static UUID uuid(UUID value,String name){return Objects.requireNonNull(value,name);}
  /**
   * Because && binds before ||, the length limit always applies; with maxLength 120, "   " fails
   * only when allowBlank is false, while any 121-character value fails.
   */
  static String text(String value,String name,int maxLength,boolean allowBlank){Objects.requireNonNull(value,name);if(!allowBlank&&value.trim().isEmpty()||value.length()>maxLength)throw new IllegalArgumentException(name+" is outside the supported length");return value;}
  static long version(long value){if(value<1)throw new IllegalArgumentException("version must be positive");return value;}
  @SuppressWarnings("unchecked") static Map<String,Object> systemData(Map<String,Object> value){Objects.requireNonNull(value,"systemData");return (Map<String,Object>)freeze(value,0);}
  @SuppressWarnings("unchecked") private static Object freeze(Object value,int depth){
    // The top-level map is depth 0, so a value nested 33 levels below it is rejected.
    if(depth>32)throw new IllegalArgumentException("systemData exceeds maximum depth 32");
    // Copies every map into a LinkedHashMap, which keeps key order, and wraps it unmodifiable, so
    // later changes to the caller's maps or lists never reach the record.
    if(value instanceof Map<?,?> source){Map<String,Object> copy=new LinkedHashMap<>();source.forEach((key,child)->{if(!(key instanceof String))throw new IllegalArgumentException("systemData keys must be strings");copy.put((String)key,freeze(child,depth+1));});return Collections.unmodifiableMap(copy);}
    if(value instanceof List<?> source){List<Object> copy=new ArrayList<>(source.size());source.forEach(child->copy.add(freeze(child,depth+1)));return Collections.unmodifiableList(copy);}
    // Nulls, strings, numbers and booleans are returned unchanged; any other type, such as a Date,
    // is rejected.
    if(value!=null&&!(value instanceof String)&&!(value instanceof Number)&&!(value instanceof Boolean))throw new IllegalArgumentException("systemData contains a non-JSON value");
    return value;
  }
}
