/*
 * Gson type token for Rect, declared the same way as RectTypeToken.
 */
package at.obvenor.Limagegroup.cloud

import android.graphics.Rect

import com.google.gson.reflect.TypeToken

class RectTypeTokenAlt internal constructor() : TypeToken<Rect>()
