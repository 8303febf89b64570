package com.talralio.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Live telemetry graph on the Traffic page: received and sent bytes per second as two lines, and a
 * red mark for each second in which AI leaks were blocked. sampleTraffic pushes one sample a
 * second; TrafficFragment redraws it.
 */
class NetworkTelemetryGraphView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    internal class Sample(val rxBytes: Long, val txBytes: Long, val packets: Long, val blocked: Int, val latencyMs: Int)

    internal val samples = ArrayDeque<Sample>()

    private val rxPaint = linePaint(0xFF16A34A.toInt())
    private val txPaint = linePaint(0xFF2563EB.toInt())
    private val blockedPaint = linePaint(0xFFEF4444.toInt())
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF18181B.toInt(); textSize = 28f }

    fun pushSample(rxBytes: Long, txBytes: Long, packets: Long, blocked: Int, latencyMs: Int) {
        samples.addLast(Sample(rxBytes, txBytes, packets, blocked, latencyMs))
        // Only the last minute is kept.
        if (samples.size > MAX_SAMPLES) samples.removeFirst()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (samples.isEmpty()) return
        val peak = samples.maxOf { maxOf(it.rxBytes, it.txBytes) }.coerceAtLeast(1L).toFloat()
        val step = width.toFloat() / (MAX_SAMPLES - 1)
        val bottom = height.toFloat()
        samples.forEachIndexed { i, s ->
            val x = i * step
            if (i > 0) {
                val prev = samples[i - 1]
                canvas.drawLine(x - step, bottom - bottom * prev.rxBytes / peak, x, bottom - bottom * s.rxBytes / peak, rxPaint)
                canvas.drawLine(x - step, bottom - bottom * prev.txBytes / peak, x, bottom - bottom * s.txBytes / peak, txPaint)
            }
            if (s.blocked > 0) canvas.drawLine(x, 0f, x, bottom, blockedPaint)
        }
        val last = samples.last()
        canvas.drawText("${last.packets} pkt/s · ${last.latencyMs} ms", 8f, textPaint.textSize, textPaint)
    }

    private fun linePaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = 3f
    }

    private companion object {
        const val MAX_SAMPLES = 60
    }
}
