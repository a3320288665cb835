/*
 * Gson type token that carries the Rect type into generic deserialization calls.
 */
package at.obvenor.Limagegroup.cloud

import android.graphics.Rect

import com.google.gson.reflect.TypeToken

class RectTypeToken internal constructor() : TypeToken<Rect>()
