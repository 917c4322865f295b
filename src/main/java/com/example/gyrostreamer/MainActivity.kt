package com.example.gyrostreamer

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URI
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min

class MainActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var etBaseUrl: EditText
    private lateinit var btnStart: Button
    private lateinit var tvStatus: TextView

    private lateinit var sensorManager: SensorManager
    private var rvSensor: Sensor? = null
    private var useFusionFallback = false

    private var scheduler: ScheduledThreadPoolExecutor? = null
    private val client = OkHttpClient()
    @Volatile private var baseUrl: String = ""
    @Volatile private var useHtmlMode = false

    // поворотные матрицы / ориентация
    private val rotationMatrix = FloatArray(9)
    private val rotationVector = FloatArray(5)
    private val orient = FloatArray(3)

    // Fusion (fallback) — тяжелые буферы вынесены как поля
    private val acc = FloatArray(3)
    private val mag = FloatArray(3)
    private val Rm = FloatArray(9)
    private val Im = FloatArray(9)
    private val ori = FloatArray(3)
    private var haveAcc = false
    private var haveMag = false

    // --- лёгкий фильтр/сглаживание ---
    private var yawDeg = 0.0           // целевой yaw для UI
    private var pitchDeg = 0.0         // целевой pitch для UI
    @Volatile private var yawSm = 0.0            // сглаженный yaw
    @Volatile private var pitchSm = 0.0          // сглаженный pitch
    @Volatile private var inited = false

    // ---- фильтр/сглаживание ----
    private val EMA_A = 0.25      // коэффициент EMA
    private val DB_ANGLE_DEG = 0.3 // мёртвая зона (град)
    private val SEND_PERIOD_MS = 20L     // ~50 Hz отправка

    // ---- сглаживание ----
    private val ALPHA = 0.35      // коэффициент сглаживания
    private val EPS = 0.1         // мёртвая зона (град)

    // Отслеживание текущего состояния углов
    private var azPrev = 0.0      // предыдущее значение азимута (для wrap)
    private var azEma = 0.0       // EMA низкочастотной части
    private var pitchEma = 0.0
    private var azOut = 0.0       // итоговое значение после мёртвой зоны
    private var pitchOut = 0.0

    // Потокобезопасные текущие углы
    @Volatile private var azDegCur = 0.0  // текущий азимут
    @Volatile private var pitchDegCur = 0.0 // текущий pitch

    // JSON для POST в API-режиме
    private val JSON = "application/json; charset=utf-8".toMediaType()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        etBaseUrl = findViewById(R.id.etBaseUrl)
        btnStart = findViewById(R.id.btnStart)
        tvStatus = findViewById(R.id.tvStatus)

        selectSensorsAndRegister()

        if (useFusionFallback) {
            btnStart.isEnabled = true
            tvStatus.text = "Готово до старту (fallback)"
        } else {
            btnStart.isEnabled = true
            tvStatus.text = "Готово до старту"
        }

        etBaseUrl.setText(getSharedPreferences("cfg", MODE_PRIVATE).getString("base", ""))

        btnStart.setOnClickListener {
            // A non-null scheduler means streaming is active, so the button toggles between start
            // and stop.
            if (scheduler == null) startStreaming() else stopStreaming()
        }
    }

    private fun selectSensorsAndRegister() {
        val gameRV = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val rotv = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // The accelerometer and magnetometer path is used only when neither rotation-vector sensor
        // exists. The game rotation vector is preferred because it has no magnetometer input.
        if (gameRV == null && rotv == null) {
            useFusionFallback = true
            rvSensor = null
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME)
        } else {
            useFusionFallback = false
            rvSensor = gameRV ?: rotv!!
            sensorManager.registerListener(this, rvSensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    override fun onPause() {
        super.onPause()
        stopStreaming()
    }

    private fun startStreaming() {
        baseUrl = etBaseUrl.text.toString().trim()
        if (baseUrl.isEmpty()) { tvStatus.text = "Введіть URL"; return }
        getSharedPreferences("cfg", MODE_PRIVATE).edit().putString("base", baseUrl).apply()

        // A URL ending in .html (any case) selects GET mode with query parameters; any other URL
        // gets a JSON POST.
        useHtmlMode = baseUrl.lowercase().endsWith(".html")

        // убедимся, что сенсоры включены (если отключали ранее)
        if (useFusionFallback) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME)
        } else {
            rvSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        }

        // Resetting inited makes the next sample seed the smoothers, so sending does not start
        // from values stale since the last session.
        inited = false
        scheduler = ScheduledThreadPoolExecutor(1).also { ex ->
            // Отправка с периодом 20 мс (~50 Hz)
            ex.scheduleAtFixedRate(this::sendTick, 0, SEND_PERIOD_MS, TimeUnit.MILLISECONDS)
        }

        btnStart.text = "Stop"
        tvStatus.text = "Streaming(${if (useHtmlMode) "HTML" else "API"}) → $baseUrl"
    }

    private fun stopStreaming() {
        // This unregisters every sensor for this listener; startStreaming registers them again, so
        // readings resume only after Start.
        sensorManager.unregisterListener(this)
        scheduler?.shutdownNow(); scheduler = null
        btnStart.text = "Start"
        tvStatus.text = "Idle"
    }

    // ===== Датчики =====
    override fun onSensorChanged(e: SensorEvent) {
        if (useFusionFallback) {
            when (e.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> { System.arraycopy(e.values, 0, acc, 0, 3); haveAcc = true }
                Sensor.TYPE_MAGNETIC_FIELD -> { System.arraycopy(e.values, 0, mag, 0, 3); haveMag = true }
                else -> return
            }
            if (haveAcc && haveMag) {
                // getRotationMatrix returns false, for example in free fall, and that sample is
                // then skipped entirely.
                if (SensorManager.getRotationMatrix(Rm, Im, acc, mag)) {
                    SensorManager.getOrientation(Rm, ori)
                    var az = Math.toDegrees(ori[0].toDouble())
                    // The sign is flipped so that tilting up is positive; the result is clamped to
                    // [-90, 90].
                    var pt = -Math.toDegrees(ori[1].toDouble())
                    if (az < 0) az += 360.0
                    pt = pt.coerceIn(-90.0, 90.0)

                    // согласованная обработка и отображение
                    val azUnwrapped = azPrev + wrapDeg(az - azPrev)
                    azEma = ema(azEma, azUnwrapped, EMA_A)
                    pitchEma = ema(pitchEma, pt, EMA_A)

                    if (abs(azEma - azOut) > DB_ANGLE_DEG) azOut = azEma
                    if (abs(pitchEma - pitchOut) > DB_ANGLE_DEG) pitchOut = pitchEma

                    // azPrev follows the dead-zoned output, not the raw reading, so azOut and
                    // azEma can drift past 360 or below 0 as the device keeps turning; emitAngles
                    // folds them back into [0, 360) as azDegCur, which is shown and smoothed for
                    // sending.
                    azPrev = azOut

                    emitAngles(azOut, pitchOut)

                    yawDeg = azDegCur
                    pitchDeg = pitchOut
                    if (!inited) { yawSm = yawDeg; pitchSm = pitchDeg; inited = true }
                    // yawDeg is folded, so yaw is smoothed and folded as in the rotation-vector
                    // branch below.
                    yawSm = normDeg(yawSm + ALPHA * wrapDeg(yawDeg - yawSm))
                    pitchSm += ALPHA * (pitchDeg - pitchSm)
                    // Snap to the target once within EPS (0.1°) so the smoothed value stops
                    // creeping by ever smaller steps.
                    if (abs(wrapDeg(yawDeg - yawSm)) < EPS) yawSm = yawDeg
                    if (abs(pitchDeg - pitchSm) < EPS) pitchSm = pitchDeg
                    tvStatus.text = String.format(Locale.US, "yaw=%.1f°, pitch=%.1f°", yawDeg, pitchDeg)
                }
            }
            return
        }

        if (e.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR || e.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            // Some devices report 3, 4 or 5 values, so the copy is capped at the 5-slot buffer.
            // With 3 values the event's own array is used, so that SensorManager derives the
            // scalar part instead of reading a slot that this event did not write.
            System.arraycopy(e.values, 0, rotationVector, 0, min(e.values.size, 5))
            SensorManager.getRotationMatrixFromVector(rotationMatrix, if (e.values.size < 4) e.values else rotationVector)
            SensorManager.getOrientation(rotationMatrix, orient)

            var az = Math.toDegrees(orient[0].toDouble()) // yaw
            var pt = -Math.toDegrees(orient[1].toDouble()) // pitch (вверх +, вниз −)
            if (az < 0) az += 360.0
            pt = pt.coerceIn(-90.0, 90.0)

            emitAngles(az, pt)  // нормализованные текущие углы

            // лёгкое сглаживание для отправки
            yawDeg = az
            pitchDeg = pt
            if (!inited) { yawSm = yawDeg; pitchSm = pitchDeg; inited = true }
            // Yaw is smoothed along the shortest arc: yawSm=350 and yawDeg=10 give dyaw=20, so
            // yawSm moves to 357 rather than stepping back toward 10 through 180. yawSm is then
            // folded back into [0, 360), so the next step gives 1.55 rather than 361.55.
            val dyaw = wrapDeg(yawDeg - yawSm)
            yawSm = normDeg(yawSm + ALPHA * dyaw)
            pitchSm += ALPHA * (pitchDeg - pitchSm)
            if (abs(dyaw) < EPS) yawSm = yawDeg
            if (abs(pitchDeg - pitchSm) < EPS) pitchSm = pitchDeg
            tvStatus.text = String.format(Locale.US, "yaw=%.1f°, pitch=%.1f°", yawDeg, pitchDeg)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }

    // ===== Отправка (по таймеру) =====
    private fun sendTick() {
        // This runs on the scheduler thread and reads yawSm, pitchSm, baseUrl and inited, which
        // are written on the main thread, hence @Volatile. Until the first sensor sample sets
        // inited, nothing is sent.
        if (!inited || baseUrl.isEmpty()) return
        try {
            if (useHtmlMode) {
                // GET с параметрами azimuth и pitch — используем сглаженные углы и метку времени
                val t = System.currentTimeMillis()
                // The joiner depends on whether the URL already has a query, so the parameters are
                // appended rather than starting a second '?'.
                val url = baseUrl + (if (baseUrl.contains("?")) "&" else "?") +
                        "azimuth=$yawSm&yaw=$yawSm&pitch=$pitchSm&elevation=$pitchSm&pt=$pitchSm&t=$t"
                client.newCall(
                    Request.Builder()
                        .url(url)
                        .get()
                        .build()
                ).execute().use { /* ignore */ }

                // API-зеркало на :5000 (POST JSON)
                toApiUrlFromHtml(baseUrl)?.let { api ->
                    val json = JSONObject()
                        .put("azimuth", yawSm)
                        .put("pitch", pitchSm)
                    val body = json.toString().toRequestBody(JSON)
                    client.newCall(Request.Builder().url(api).post(body).build())
                        .execute().close()
                }
            } else {
                // Сервер API: JSON {"azimuth": yawSm, "pitch": pitchSm}
                val json = JSONObject().put("azimuth", yawSm).put("pitch", pitchSm)
                val body = json.toString().toRequestBody(JSON)
                client.newCall(Request.Builder().url(baseUrl).post(body).build()).execute().use { /* ignore */ }
            }
        } catch (_: Exception) { /* ignore */ }
    }

    /**
     * Maps any angle into [-180, 180): 190 becomes -170 and -180 stays -180. Each loop removes one
     * turn, so large inputs take several passes.
     */
    private fun wrapDeg(x: Double): Double {
        var p = x
        while (p >= 180.0) p -= 360.0
        while (p < -180.0) p += 360.0
        return p
    }

    /** Maps any angle into [0, 360): 370 becomes 10 and -10 becomes 350. */
    private fun normDeg(x: Double) = ((x % 360.0) + 360.0) % 360.0

    private fun ema(prev: Double, x: Double, a: Double) = prev + a*(x - prev)

    private fun emitAngles(azDegRaw: Double, pitchDegRaw: Double) {
        // Нормализация угла азимута в диапазон [0, 360)
        azDegCur = normDeg(azDegRaw)

        // Ограничение pitch в диапазоне [-90, 90]
        pitchDegCur = pitchDegRaw.coerceIn(-90.0, 90.0)
    }

    private fun toApiUrlFromHtml(base: String): String? = try {
        val u = URI(base)
        val host = u.host ?: return null
        val scheme = u.scheme ?: "http"
        "$scheme://$host:5000/orientation" // если у вас другой ENDPOINT — замените путь
    } catch (_: Exception) { null }
}
