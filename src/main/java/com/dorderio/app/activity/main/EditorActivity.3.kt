package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.tintDrawable
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.util.createAlertBuilderWithTitleDefaults
import com.dorderio.core.util.showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import actions.ElementAction
import fragments.setArgumentPairs
import logging.logThrowable
import resources.attrColor
import resources.color
import resources.dpToPixels
import resources.drawable
import resources.isDarkTheme
import ui.Overlay
import ui.args
import ui.tint
import it.beppi.balloonpopuplibrary.BalloonPopup
import org.json.JSONObject

abstract class EditorActivity : RecyclerActivity<ElementAction>() {

  var lastTitle: String? = null
  var pendingAction: (() -> Unit)? = null
  var editorLayer: Overlay? = null
  var coordinatorObserver: Overlay? = null
  var isBusy: Boolean = false
  var counter: Int = 0
  var selectedElement: EditorElement? = null
  var elements: List<EditorElement> = ArrayList()
  var layerElements: List<EditorElement> = ArrayList()
  lateinit var restrictions: JSONObject
  val pullOutState: PullOutState
  var currentTitle: String? = null
  val balloonPopups: MutableMap<ElementAction, BalloonPopup?>

  override fun setItems(items: Collection<ElementAction>?) {
    // The add button is hidden while any item is a page, or a video part that can't take another part
    findViewById<FrameLayout>(R.id.bAdd).visibility =
      if (items != null && items.any {
          // && binds tighter than ||, so the PartAdd check narrows only the videoPart case; any
          // page always hides the button.
          it.element.type == ElementType.page || it.element.type == ElementType.videoPart &&
            it.element.applicableActions.none { action -> action.type == ElementActionType.PartAdd }
        }) View.GONE else View.VISIBLE

    super.setItems(items)
  }

  fun askIfOkToFinishEditingAndDoOnYes(confirmButtonText: Int?, action: () -> Unit) {
    // A null confirmButtonText falls back to the default finish-editing question.
    createAlertBuilderWithTitleDefaults(confirmButtonText ?: R.string.finish_editing_and_go_back_q) {
      yesButton { action() }
      noButton {}
    }.showDialogWithContentDescriptionsDefaults()
  }

  open fun showElementPicker(element: EditorElement?, elementPicker: Boolean) {
    lastTitle = element?.id

    val screen = Screen.PULL_OUT_ELEMENT_PICKER.create()

    if (element != null)
      // The type is passed as its ordinal, so the receiver relies on ElementType keeping its
      // order.
      screen.args.putInt("argElementType", element.type.ordinal)

    // With elementPicker set, the screen is never shown; its arguments go out in a cmdSilentUpdate
    // event instead.
    if (elementPicker) {
      screen.args.putString("argRestrictions", restrictions.toString())
      Event("cmdSilentUpdate", screen.arguments).post(0L)
    } else
      showFragmentInPulloutPicker(screen, element == null)
  }

  override val isLightTheme: Boolean
    get() = !isDarkTheme

  open fun showPhotoPicker(title: String?, isBackground: Boolean, elementPicker: Boolean) {
    lastTitle = title

    val f = Screen.PULL_OUT_PHOTO_PICKER.create()
    f.setArgumentPairs(
      "argMediaPickingFlow" to (if (isBackground) MediaPickingFlow.EDITOR_BACKGROUND else MediaPickingFlow.EDITOR_IMAGE).name,
      "argDisableBackgroundPicker" to (!hasSideBar() || (!isBackground && title != null))
    )

    if (elementPicker) {
      f.args.putString("argRestrictions", restrictions.toString())
      Event("cmdSilentUpdate", f.arguments).post(0L)
    } else
      showFragmentInPulloutPicker(f, title == null && !isBackground)
  }

  override fun isEditTextFocusable(editText: EditText): Boolean =
    editText.id != R.id.editText && editText.id != R.id.etText

  open fun resetSelection() {
    pullOutState.offsetFromKeyboard = null

    onPullOutFragmentChanged(currentScreen)

    currentTitle = ""
    selectedElement = null
    elements = mutableListOf()
    // layerElements shares the same list instance as elements.
    layerElements = elements

    isEditorEnabled(false)
    clearEditorState()

    resetItems()

    // The empty selection is posted only when a picker fragment exists.
    if (pickerFragment != null)
      Event("cmdEditorElementsSelected", elements).post(0L)
  }

  fun dismissBalloonsExcept(action: ElementAction?) =
    synchronized(balloonPopups) {
      for ((key, popup) in balloonPopups) {
        if (key != action)
          popup?.let {
            try {
              it.p?.dismiss()
            } catch (e: Exception) {
            }

            it.s?.a()
          }
      }

      if (action == null)
        balloonPopups.clear()
    }

  open fun showVideoPicker(title: String?, elementPicker: Boolean) {
    lastTitle = title

    if (elementPicker)
      Event("cmdSilentUpdate", Bundle().apply { putString("argRestrictions", restrictions.toString()) }).post(0L)
    else
      showScreenInPulloutPicker(Screen.PULL_OUT_VIDEO_PICKER, title == null)
  }

  fun bindActionView(action: ElementAction, iv: ImageView, tv: TextView) {
    try {
      val isFill = action.icon == R.drawable.editor_fill_color

      if (!isFill) {
        // Views are reused between fill and non-fill actions, so padding is cleared here and the
        // 3dp fill padding is only added when it's missing.
        if (iv.paddingTop > 0)
          iv.setPadding(0, 0, 0, 0)

        iv.setImageResource(action.icon)
      }

      // Fill icons get tint 0 on the view so it doesn't override the drawable-level tint set
      // below. Other icons use the action tint, or iconInactive when that tint is 0.
      val tintColor = if (isFill) 0 else action.tint.takeIf { it != 0 } ?: color(R.color.iconInactive)
      iv.tint(tintColor)

      if (isFill) {
        if (iv.paddingTop == 0) {
          val dp3 = 3.dpToPixels

          iv.setPadding(dp3, dp3, dp3, dp3)
        }

        val icon = drawable(action.icon)
        icon.tintDrawable(
          action.tint,
          attrColor(R.attr.colorPrimary, color(R.color.primary))
        )
        iv.setImageDrawable(icon)
      }
    } catch (t: Throwable) {
      logThrowable(6, t)
      iv.setImageDrawable(null)
    }

    tv.text = action.label
  }

  fun updateActionsOfType(actionType: ElementActionType, block: EditorElement.() -> Unit) {
    // Matches top-level actions and their direct children.
    items.map { listOf(it) + it.children }.flatten().filter {
      it.type == actionType
    }.forEach {
      block(it.element)
      it.icon = it.iconRes()
      it.label = it.labelText()
      it.tint = it.colorFor(this@EditorActivity)
      scrollToAdapterPosition(items.indexOf(it))
    }
  }

  fun updateOverlayViews() {
    coordinatorObserver?.attachTo(coordinatorLayout)

    editorLayer?.attachTo(findViewById<RelativeLayout>(R.id.rlEditorView))
  }

}
