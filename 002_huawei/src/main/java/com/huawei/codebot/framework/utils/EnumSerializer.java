/*
 * Gson serializer that writes an enum as a JSON string from toString(), so an enum overriding
 * toString is written with that text and not with name().
 */
package com.huawei.codebot.framework.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EnumSerializer<T extends Enum<T>>
  implements JsonSerializer<T>
{
  @Override
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context)
  {
    return new JsonPrimitive(src.toString());
  }
}
