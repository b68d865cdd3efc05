/*
 * An EditText that draws its text as a fixed row of slots, one underlined character per slot,
 * instead of a normal text box. init reads spacing, stroke and colours from styled attributes and
 * the slot count from android:maxLength, then replaces click and selection-menu behaviour with its
 * own. onDraw lays out the slots from those values and from isError and focus. When the text
 * length equals the slot count, the registered Callback is told.
 */
package uk.co.beldanor.lib.registration.phonenumber

import android.content.Context
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import uk.co.beldanor.lib.R

/**
 * Defaults are in dp; init multiplies them by the display density.
 */
private const val DEFAULT_CHAR_SPACING = 24
private const val DEFAULT_LINE_SPACING = 8
/**
 * Slot count used when the XML sets no android:maxLength.
 */
private const val DEFAULT_MAX_LENGTH = 4
/**
 * Lets init read maxLength and textColor straight from the raw XML attributes.
 */
private const val XML_NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android"

class PinEntryEditText : AppCompatEditText {

	/**
	 * A negative value switches onDraw to a layout where each gap is as wide as a slot.
	 */
	private var space = 0f //character spacing in pixels
	private var lineSpacing = 0f //line spacing in pixels
	/**
	 * Equals maxLength, kept as a float so the layout arithmetic in onDraw stays in floats.
	 */
	private var numChars = 0f
	/**
	 * Sized to maxLength, so onDraw never asks getTextWidths for more widths than it holds.
	 */
	private lateinit var textWidths: FloatArray
	private var lineStroke = 0f
	private var colorNotFocused: Int = 0
	private var colorFocused: Int = 0
	private var colorActivated: Int = 0
	private var colorError: Int = 0
	private var colorText: Int = 0

	/**
	 * While true, every underline uses colorError, whatever the focus; setting it redraws.
	 */
	var isError = false
		set(value) {
			field = value
			invalidate()
		}

	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
		init(context, attrs, defStyle)
	}

	/**
	 * Layout inflation uses this constructor, which supplies pinEntryEditTextStyle as the default
	 * style attribute.
	 */
	constructor(context: Context, attrs: AttributeSet) : this(context, attrs, R.attr.pinEntryEditTextStyle) {}

	private fun init(context: Context, attrs: AttributeSet, defStyle: Int) {
		// Values missing from both the XML and the theme attribute come from
		// ICabbiPinEntryEditText.
		val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.PinEntryEditText, defStyle, R.style.ICabbiPinEntryEditText)

		val resources = context.resources
		// The defaults are scaled by the display density and then truncated to whole pixels
		val density = resources.displayMetrics.density
		// For example, density 2.0 gives 48 px character spacing and 16 px line spacing; density
		// 1.5 gives 36 and 12.
		val defaultCharSpacing = (DEFAULT_CHAR_SPACING * density).toInt()
		val defaultLineSpacing = (DEFAULT_LINE_SPACING * density).toInt()
		val charSpacing = styledAttributes.getDimensionPixelOffset(R.styleable.PinEntryEditText_pinEntryCharSpacing, defaultCharSpacing)
		val lineSpacing = styledAttributes.getDimensionPixelOffset(R.styleable.PinEntryEditText_pinEntryLineSpacing, defaultLineSpacing)
		// Read only as a literal integer; a resource reference falls back to 4.
		val maxLength = attrs.getAttributeIntValue(XML_NAMESPACE_ANDROID, "maxLength", DEFAULT_MAX_LENGTH)
		// The default stroke is the density rounded, never below 1 px: 0.75 gives 1, 2.625 gives
		// 3.
		val lineStroke = styledAttributes.getDimensionPixelOffset(R.styleable.PinEntryEditText_pinEntryLineStroke, Math.max(1, Math.round(density)))
		val colorAccent = ContextCompat.getColor(context, R.color.accent)
		val colorGrayBorder = ContextCompat.getColor(context, R.color.gray_border)
		val colorRed = ContextCompat.getColor(context, R.color.red)

		this.textWidths = FloatArray(maxLength)
		this.space = charSpacing.toFloat()
		this.lineSpacing = lineSpacing.toFloat()
		this.numChars = maxLength.toFloat()
		this.lineStroke = lineStroke.toFloat()
		this.colorActivated = styledAttributes.getColor(R.styleable.PinEntryEditText_pinColorActive, colorAccent)
		this.colorFocused = styledAttributes.getColor(R.styleable.PinEntryEditText_pinColorFocused, colorGrayBorder)
		this.colorNotFocused = styledAttributes.getColor(R.styleable.PinEntryEditText_pinColorNotFocused, colorGrayBorder)
		this.colorError = styledAttributes.getColor(R.styleable.PinEntryEditText_pinColorError, colorRed)
		// A colour resource reference is resolved; a literal colour is read as it is.
		val textColorId = attrs.getAttributeResourceValue(XML_NAMESPACE_ANDROID, "textColor", 0)
		this.colorText = if (textColorId != 0) ContextCompat.getColor(context, textColorId)
		else attrs.getAttributeIntValue(XML_NAMESPACE_ANDROID, "textColor", ContextCompat.getColor(context, R.color.text_black))
		styledAttributes.recycle()

		// Removes the standard background so only the drawn underlines show.
		super.setBackgroundResource(0)

		// Returning false from onCreateActionMode stops the copy and paste menu from opening.
		super.setCustomSelectionActionModeCallback(object : ActionMode.Callback {
			override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
				return false
			}

			override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
				return false
			}

			override fun onDestroyActionMode(mode: ActionMode) {}
			override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
				return false
			}
		})

		// Each tap puts the cursor at the end, so digits are always added in order.
		super.setOnClickListener {
			setSelection(text?.length ?: 0)
		}
	}

	override fun onDraw(canvas: Canvas) {
		val text = text
		val textLength = text?.length ?: 0
		val availableWidth = (width - paddingRight - paddingLeft)
		// Only the first numChars characters are measured, matching the textWidths size.
		paint.getTextWidths(getText(), 0, Math.min(textLength, textWidths.size), textWidths)
		var charSize: Float
		// With 300 px available and 4 slots, spacing 48 gives (300 - 144) / 4 = 39 px slots; a
		// negative spacing gives 300 / 7 ≈ 42.9 px.
		if (space < 0) {
			charSize = (availableWidth / (numChars * 2 - 1))
		} else {
			charSize = (availableWidth - space * (numChars - 1)) / numChars
		}
		// startX is an Int, so each step below drops its fraction.
		var startX = paddingLeft
		val bottom = height - paddingBottom
		var i = 0
		while (i < numChars) {
			paint.strokeWidth = lineStroke
			when {
				isError -> paint.color = colorError
				// While focused, the slot where the next character will go gets the active colour.
				isFocused && i == textLength -> paint.color = colorActivated
				isFocused -> paint.color = colorFocused
				else -> paint.color = colorNotFocused
			}

			canvas.drawLine(startX.toFloat(), bottom.toFloat(), (startX + charSize), bottom.toFloat(), paint)
			if (getText()?.length ?: 0 > i) {
				paint.color = colorText
				// Each character is centred using the first character's width, with its baseline
				// lineSpacing above the underline.
				canvas.drawText(text!!, i, i + 1, startX + charSize / 2 - textWidths[0] / 2, bottom - lineSpacing, paint)
			}

			// With 39 px slots and 48 px spacing, each step is 87 px; 42.9 px slots with negative
			// spacing step 85 px.
			startX += if (space < 0) (charSize * 2).toInt() else (charSize + space).toInt()
			i++
		}
	}

	/**
	 * The click behaviour set in init goes through super, so callers cannot replace it.
	 */
	override fun setOnClickListener(l: View.OnClickListener?) {
		throw AssertionError("setOnClickListener() not supported.")
	}

	/**
	 * Keeps the selection menu blocked as init set it up.
	 */
	override fun setCustomSelectionActionModeCallback(actionModeCallback: ActionMode.Callback) {
		throw AssertionError("setCustomSelectionActionModeCallback() not supported.")
	}

	var callback: Callback? = null

	override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter)

		// This fires on every change that leaves exactly numChars characters, so deleting a digit
		// and typing it again fires it once more.
		if (text.length.toFloat() == numChars) callback?.onMaxLengthReached()
	}

	interface Callback {
		fun onMaxLengthReached()
	}
}
