/*
 * Lets an implementing class fill its own fields from a Gson JsonObject, one field per call. Each
 * field's InitializationParam annotation supplies the key, and the field's declared type picks the
 * conversion.
 */
package com.huawei.fixbot.common.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huawei.fixbot.common.exception.FixBotInitializeException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public interface RpcConfigurable {
  /**
   * Fields without the annotation are left untouched, and a missing key throws only when
   * isRequired is set. For example, an int field annotated with name "port" and JSON {"port":
   * 8080} is set to 8080.
   */
  default void initFieldValue(Field field, JsonObject jsonObject)
      throws FixBotInitializeException {
    field.setAccessible(true);
    InitializationParam annotation = field.getAnnotation(InitializationParam.class);
    if (annotation == null) {
      return;
    }
    String name = annotation.name();
    if (!jsonObject.has(name)) {
      if (annotation.isRequired()) {
        String msg = String.format("required param %s should not null", name);
        throw new FixBotInitializeException(msg);
      }
      return;
    }
    JsonElement jsonElement = jsonObject.get(name);
    String typeName = field.getType().getSimpleName();
    try {
      // The branch is chosen by simple class name. A List field gets a new ArrayList holding each
      // element's string, and any other name, such as String, falls to the default branch, which
      // stores the element's string form.
      switch (typeName) {
        case "Boolean":
        case "boolean":
          field.set(this, jsonElement.getAsBoolean());
          break;
        case "Byte":
        case "byte":
          field.set(this, jsonElement.getAsByte());
          break;
        case "Short":
        case "short":
          field.set(this, jsonElement.getAsShort());
          break;
        case "Integer":
        case "int":
          field.set(this, jsonElement.getAsInt());
          break;
        case "Long":
        case "long":
          field.set(this, jsonElement.getAsLong());
          break;
        case "List":
          JsonArray jsonArray = jsonElement.getAsJsonArray();
          List<String> list = new ArrayList<>();
          for (int i = 0; i < jsonArray.size(); i++) {
            list.add(jsonArray.get(i).getAsString());
          }
          field.set(this, list);
          break;
        default:
          field.set(this, jsonElement.getAsString());
          break;
      }
    } catch (IllegalAccessException e) {
      throw new FixBotInitializeException(e.getMessage());
    }
  }
}
