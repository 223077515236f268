/*
 * Recursively converts org.json trees into Kotlin maps and lists. arrayToList and objectToMap call
 * each other for every nested array or object, and the public @JvmStatic wrappers only start that
 * recursion. Java callers can therefore invoke the wrappers without going through the object
 * instance.
 */
package app.plugin

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {

    @JvmStatic
    fun toList(array: JSONArray): List<Any> {
        return arrayToList(array)
    }

    @JvmStatic
    fun toMap(obj: JSONObject): Map<String, Any> {
        return objectToMap(obj)
    }

    private fun arrayToList(array: JSONArray): List<Any> {
        val list = mutableListOf<Any>()

        // 获取数组的长度
        val length = array.length()

        // 遍历数组中的每个元素
        for (i in 0 until length) {
            // 获取数组中的元素
            var value: Any = array[i]

            // 如果元素是 JSONArray，递归调用 arrayToList 方法
            if (value is JSONArray) {
                value = arrayToList(value)

                // 如果元素是 JSONObject，递归调用 objectToMap 方法
            } else if (value is JSONObject) {
                value = objectToMap(value)
            }

            // 将元素添加到结果 List 中
            list.add(value)
        }

        return list
    }

    private fun objectToMap(obj: JSONObject): Map<String, Any> {
        // mutableMapOf keeps insertion order, so the result lists keys in the order keys() yields
        // them.
        val map = mutableMapOf<String, Any>()

        // 获取 JSONObject 的所有键
        val keys = obj.keys()

        // 遍历键，将键值对添加到结果 Map 中
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys come from keys(), so opt finds a stored value for each one. A JSON null stays
            // as the JSONObject.NULL sentinel rather than becoming Kotlin null.
            var value: Any = obj.opt(key)

            // 如果值是 JSONArray，递归调用 arrayToList 方法
            if (value is JSONArray) {
                value = arrayToList(value)

                // 如果值是 JSONObject，递归调用 objectToMap 方法
            } else if (value is JSONObject) {
                value = objectToMap(value)
            }
            map[key] = value
        }

        return map
    }



}
