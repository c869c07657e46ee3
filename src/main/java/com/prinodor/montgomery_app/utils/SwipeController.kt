package com.prinodor.montgomery_app.utils

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swiping a row to the left past the button's width holds it open over a delete button on its
 * right. Tapping the button calls onRightClicked with the row's position; a tap elsewhere in the
 * list outside the rows closes the row. A row is never swiped away.
 */
class SwipeController(private val actions: SwipeControllerActions) : ItemTouchHelper.Callback() {

    private var openRow: RecyclerView.ViewHolder? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(0, if (openRow == null) ItemTouchHelper.LEFT else 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = Float.MAX_VALUE

    override fun getSwipeEscapeVelocity(defaultValue: Float): Float = Float.MAX_VALUE

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (isCurrentlyActive && dX <= -BUTTON_WIDTH) {
            open(recyclerView, viewHolder)
        }
        val x = if (viewHolder === openRow) -BUTTON_WIDTH else dX
        super.onChildDraw(c, recyclerView, viewHolder, x, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder !== openRow) super.clearView(recyclerView, viewHolder)
    }

    /**
     * Paints the delete button in the space the open row has uncovered.
     */
    fun onDraw(c: Canvas) {
        val row = openRow?.itemView ?: return
        val button = buttonOf(row)
        paint.color = Color.RED
        c.drawRect(button, paint)
        paint.color = Color.WHITE
        paint.textSize = TEXT_SIZE
        paint.textAlign = Paint.Align.CENTER
        c.drawText(DELETE, button.centerX(), button.centerY() + TEXT_SIZE / 3, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun open(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        openRow = viewHolder
        // The swipe that opens the row ends with an ACTION_UP too: only a touch that starts after
        // the row is open is a tap.
        var touched = false
        recyclerView.setOnTouchListener { _, event ->
            val row = openRow
            if (event.action == MotionEvent.ACTION_DOWN) touched = true
            if (event.action == MotionEvent.ACTION_UP && touched && row != null) {
                val tapped = buttonOf(row.itemView).contains(event.x, event.y)
                val position = row.adapterPosition
                openRow = null
                row.itemView.translationX = 0f
                recyclerView.setOnTouchListener(null)
                recyclerView.invalidate()
                if (tapped && position != RecyclerView.NO_POSITION) actions.onRightClicked(position)
            }
            false
        }
    }

    private fun buttonOf(row: android.view.View): RectF {
        return RectF(row.right - BUTTON_WIDTH, row.top.toFloat(), row.right.toFloat(), row.bottom.toFloat())
    }

    companion object {
        private const val BUTTON_WIDTH = 240f
        private const val TEXT_SIZE = 40f
        private const val DELETE = "Delete"
    }
}
