/*
 * Converts between Kotlin values and org.json values by reflection. encode walks a value
 * recursively, decode rebuilds a value from a KType so generic arguments choose element types, and
 * args maps a JSONObject onto parameters; decode calls args for constructed classes and args calls
 * decode for each present value.
 */
package com.quarelix.data

import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data classes ⇄ org.json, by primary-constructor property names (HttpApi and the stand-in share it).
 * List → JSONArray, Map → JSONObject (keys as text), Pair → {"first","second"}, null → JSONObject.NULL.
 */
object JsonMapper {

    fun encode(v: Any?): Any = when (v) {
        null, Unit -> JSONObject.NULL
        is String, is Boolean, is Number -> v
        is Pair<*, *> -> JSONObject().put("first", encode(v.first)).put("second", encode(v.second))
        is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), encode(x)) } }
        is Iterable<*> -> JSONArray().apply { v.forEach { put(encode(it)) } }
        else -> {
            val k = v::class
            // Any other class, such as an enum or plain class, fails here with
            // IllegalArgumentException.
            require(k.isData) { "cannot encode ${k.simpleName}" }
            val props = k.memberProperties.associateBy { it.name }
            JSONObject().apply {
                k.primaryConstructor!!.parameters.forEach { p -> put(p.name!!, encode(props.getValue(p.name!!).getter.call(v))) }
            }
        }
    }

    /** json is what org.json gives (JSONObject, JSONArray, String, Number, Boolean, NULL or null). */
    fun decode(json: Any?, type: KType): Any? {
        val k = type.classifier as KClass<*>
        if (k == Unit::class) return Unit
        // Nullability is checked at every level, so List<String> rejects a null element while
        // List<String?> keeps it.
        if (json == null || json == JSONObject.NULL) {
            require(type.isMarkedNullable) { "null for ${k.simpleName}" }
            return null
        }
        fun arg(i: Int) = type.arguments[i].type!!
        return when (k) {
            // Any JSON scalar is accepted as text, so 5 decodes to "5".
            String::class -> json.toString()
            Int::class -> (json as Number).toInt()
            Long::class -> (json as Number).toLong()
            Double::class -> (json as Number).toDouble()
            Float::class -> (json as Number).toFloat()
            Boolean::class -> json as Boolean
            List::class, Collection::class, Iterable::class -> (json as JSONArray).let { a ->
                List(a.length()) { decode(a.opt(it), arg(0)) }
            }
            Map::class -> (json as JSONObject).let { o ->
                o.keys().asSequence().associate { key(it, arg(0)) to decode(o.opt(it), arg(1)) }
            }
            Pair::class -> (json as JSONObject).let { Pair(decode(it.opt("first"), arg(0)), decode(it.opt("second"), arg(1))) }
            else -> {
                val ctor = k.primaryConstructor ?: throw IllegalArgumentException("cannot decode ${k.simpleName}")
                ctor.callBy(args(json as JSONObject, ctor.parameters))
            }
        }
    }

    /**
     * Arguments for a constructor or function by parameter name: an absent key leaves an optional
     * parameter to its Kotlin default; a nullable one takes null.
     */
    fun args(o: JSONObject, params: List<KParameter>): Map<KParameter, Any?> = buildMap {
        for (p in params) {
            val v = o.opt(p.name ?: continue)
            // Order matters: a present non-null value decodes; explicit null gives null only for
            // nullable types and otherwise falls to the default. For User,
            // {"id":"1","phone":"p","nickname":"n"} leaves student and createdAt at null and 0.0,
            // while dropping nickname throws "missing nickname".
            when {
                v != null && v != JSONObject.NULL -> put(p, decode(v, p.type))
                v != null && p.type.isMarkedNullable -> put(p, null)
                p.isOptional -> {}
                p.type.isMarkedNullable -> put(p, null)
                else -> throw IllegalArgumentException("missing ${p.name}")
            }
        }
    }

    /**
     * Map keys arrive as text; Int and Long keys are parsed, so a non-numeric key throws
     * NumberFormatException, and other key types stay String.
     */
    private fun key(s: String, type: KType): Any = when (type.classifier) {
        Int::class -> s.toInt()
        Long::class -> s.toLong()
        else -> s
    }
}
