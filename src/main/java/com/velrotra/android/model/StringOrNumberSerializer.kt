/*
 * Lets a JSON field arrive as either a string or a number and hands back its text.
 */
package com.velrotra.android.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/** Reads a JSON string or number as its text: ids and prices come either way. */
object StringOrNumberSerializer : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("StringOrNumber", PrimitiveKind.STRING)

    /**
     * With a JSON decoder the primitive's content is taken, so 7 and "7" both give "7", and a JSON
     * null gives "null"; an object or array makes jsonPrimitive throw.
     */
    override fun deserialize(decoder: Decoder): String =
        (decoder as? JsonDecoder)?.decodeJsonElement()?.jsonPrimitive?.content ?: decoder.decodeString()

    /**
     * Always written as a string, so a numeric id goes back out quoted.
     */
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}
