/*
 * Robolectric tests for MainActivity that stream device orientation to a web address. Each test
 * registers fake sensors on the shared shadow SensorManager, launches the activity, and feeds
 * readings through send or turn. It then checks the status text, the Start/Stop button and the
 * requests caught by local MockWebServer instances. The servers and controllers lists are kept so
 * tearDown can pause every activity before closing every server.
 */
package com.example.gyrostreamer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val servers = mutableListOf<MockWebServer>()
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Shadow of the application's SensorManager. Sensors added here stay for the whole test, so a
     * later launch in the same test sees them too.
     */
    private val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    @After
    fun tearDown() {
        // Pausing first stops sensors and sending, which the stop test shows pause does, before
        // the servers the activities post to are shut down.
        controllers.forEach { it.pause() }
        servers.forEach { it.shutdown() }
    }

    @Test
    fun startShowsReadyForTheSensorsAtHand() {
        // No sensor has been added yet, so the status shows the fallback variant of the ready
        // text.
        val fallback = launch().get()
        assertEquals("Готово до старту (fallback)", fallback.status())

        addSensor(Sensor.TYPE_ROTATION_VECTOR)
        val activity = launch().get()
        assertEquals("GyroStreamer", activity.title)
        assertEquals("Готово до старту", activity.status())
        assertTrue(activity.button().isEnabled)
        assertEquals("Start", activity.button().text)
    }

    @Test
    fun rotationVectorReadingShowsYawAndPitch() {
        val sensor = addSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val activity = launch().get()

        // A +45° turn about z reads as yaw 315°, and an x turn reads as pitch. The status shows
        // each reading at once, with no smoothing.
        turn(sensor, 2, 45.0)
        assertEquals("yaw=315.0°, pitch=0.0°", activity.status())
        turn(sensor, 0, 30.0)
        assertEquals("yaw=0.0°, pitch=30.0°", activity.status())
        // Android's rotation-vector conversion derives the scalar part from x, y and z when only
        // three values are given, so this equals the four-value sample.
        send(sensor, 0f, 0f, sin(Math.toRadians(22.5)).toFloat()) // x, y, z only: 45° about z
        assertEquals("yaw=315.0°, pitch=0.0°", activity.status())
    }

    @Test
    fun fallbackReadoutSmoothsAccelerometerAndMagnetometer() {
        val acc = addSensor(Sensor.TYPE_ACCELEROMETER)
        val mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val activity = launch().get()

        send(acc, 0f, 0f, 9.81f)
        send(mag, -30f, 0f, -40f) // top edge east: 90°, a quarter of it after the first EMA step
        assertEquals("yaw=22.5°, pitch=0.0°", activity.status())
        send(mag, -30f, 0f, -40f)
        // The second exponential step, with factor 0.25, moves 22.5 + 0.25·(90 − 22.5) = 39.375,
        // shown as 39.4.
        assertEquals("yaw=39.4°, pitch=0.0°", activity.status())
        send(acc, 0f, 0f, 0f) // no rotation matrix: the sample is skipped
        assertEquals("yaw=39.4°, pitch=0.0°", activity.status())

        // Turning on clockwise through north, back to east, keeps the readout in [0, 360).
        send(acc, 0f, 0f, 9.81f)
        // 30 samples per quarter turn leave a residual of 0.75^30, about 0.0002 of each step, so
        // the final yaw settles within the 0.5° tolerance of 90.
        for (heading in listOf(180.0, 270.0, 0.0, 90.0)) repeat(30) {
            val h = Math.toRadians(heading)
            send(mag, (-30 * sin(h)).toFloat(), (30 * cos(h)).toFloat(), -40f)
        }
        // The yaw is parsed from the status text. A value left outside [0, 360), such as 450,
        // would fail this check.
        assertEquals(90.0, activity.status().substringAfter("yaw=").substringBefore("°").toDouble(), 0.5)
    }

    @Test
    fun startWithEmptyUrlStartsNothing() {
        val activity = launch().get()
        activity.start("  ")
        assertEquals("Введіть URL", activity.status())
        assertEquals("Start", activity.button().text)
    }

    @Test
    fun apiModePostsSmoothedAnglesOnceASampleArrived() {
        val sensor = addSensor(Sensor.TYPE_ROTATION_VECTOR)
        val server = server()
        val url = server.url("/api").toString()
        val activity = launch().get()

        activity.start(url)
        assertEquals("Stop", activity.button().text)
        assertEquals("Streaming(API) → $url", activity.status())
        // No request arrives before the first sensor sample, even though streaming has started.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))

        turn(sensor, 2, 45.0)
        val began = System.nanoTime()
        repeat(10) {
            val request = server.next()
            assertEquals("POST", request.method)
            assertEquals("/api", request.path)
            val json = request.json()
            assertEquals(315.0, json.getDouble("azimuth"), 0.01)
            assertEquals(0.0, json.getDouble("pitch"), 0.01)
        }
        // Ten repeated POSTs within a second show that sending keeps repeating the last angles
        // after a single sample. The first POST is already 315, so the smoothed value starts at
        // the first reading, not at 0.
        assertTrue(System.nanoTime() - began < TimeUnit.SECONDS.toNanos(1))
    }

    @Test
    fun apiModeSmoothsYawAlongTheShortArcAcrossNorth() {
        val sensor = addSensor(Sensor.TYPE_ROTATION_VECTOR)
        val server = server()
        val activity = launch().get()
        activity.start(server.url("/api").toString())

        turn(sensor, 2, 10.0)
        assertEquals(350.0, server.next().json().getDouble("azimuth"), 0.01)
        turn(sensor, 2, -10.0)
        assertEquals("yaw=10.0°, pitch=0.0°", activity.status())
        // The move from 350 to 10 is taken as +20 along the short arc. With a factor of 0.35 the
        // sent yaw becomes 350 + 7 = 357.
        assertEquals(357.0, server.nextAzimuthOtherThan(350.0), 0.01)
        turn(sensor, 2, -10.0) // past north the sent yaw is folded back into [0, 360)
        // A further 0.35·(370 − 357) = 4.55 gives 361.55, which is reported as 1.55.
        assertEquals(1.55, server.nextAzimuthOtherThan(357.0), 0.01)
    }

    @Test
    fun htmlModeGetsWithQueryAndPostsToPort5000() {
        val sensor = addSensor(Sensor.TYPE_ROTATION_VECTOR)
        val page = server()
        val mirror = server(5000)
        // The path ends in upper-case ".HTML" and still selects HTML mode.
        val url = "http://127.0.0.1:${page.port}/view.HTML"
        val activity = launch().get()

        activity.start(url)
        assertEquals("Streaming(HTML) → $url", activity.status())
        turn(sensor, 2, 45.0)
        val get = page.next()
        assertEquals("GET", get.method)
        val query = get.requestUrl!!
        assertEquals("/view.HTML", query.encodedPath)
        // The GET carries the yaw twice, as azimuth and yaw, and the pitch three times, as pitch,
        // elevation and pt, plus a positive t.
        listOf("azimuth", "yaw").forEach { assertEquals(315.0, query.queryParameter(it)!!.toDouble(), 0.01) }
        listOf("pitch", "elevation", "pt").forEach { assertEquals(0.0, query.queryParameter(it)!!.toDouble(), 0.01) }
        assertTrue(query.queryParameter("t")!!.toLong() > 0)
        // Alongside the GET, the mirror on fixed port 5000 receives the same angles as a JSON POST
        // to /orientation.
        val post = mirror.next()
        assertEquals("POST", post.method)
        assertEquals("/orientation", post.path)
        assertEquals(315.0, post.json().getDouble("azimuth"), 0.01)

        // A URL that has a query already gets the parameters after '&'.
        val withQuery = server()
        // This click stops streaming so that start's own click starts it again rather than
        // toggling it off.
        activity.button().performClick()
        activity.start("http://127.0.0.1:${withQuery.port}/show?f=view.html")
        turn(sensor, 2, 45.0)
        assertTrue(withQuery.next().path!!.startsWith("/show?f=view.html&azimuth=315.0"))
    }

    @Test
    fun stopByButtonOrPauseEndsSendingAndSensors() {
        val sensor = addSensor(Sensor.TYPE_ROTATION_VECTOR)
        val server = server()
        val controller = launch()
        val activity = controller.get()
        activity.start(server.url("/api").toString())
        turn(sensor, 2, 45.0)
        server.next()

        activity.button().performClick()
        assertEquals("Start", activity.button().text)
        assertEquals("Idle", activity.status())
        assertFalse(sensors.hasListener(activity))
        // The first sleep lets any request already in flight land before counting. The second
        // sleep confirms that no further requests follow.
        Thread.sleep(100)
        val sent = server.requestCount
        Thread.sleep(200)
        assertEquals(sent, server.requestCount)

        // Restarting reuses the URL still in the field and registers the sensor listener again.
        activity.button().performClick()
        assertTrue(sensors.hasListener(activity, sensor))
        turn(sensor, 2, 45.0)
        server.next()

        controller.pause()
        assertEquals("Start", activity.button().text)
        assertEquals("Idle", activity.status())
        assertFalse(sensors.hasListener(activity))
    }

    @Test
    fun urlSavedAtStartIsShownWhenCreatedAgain() {
        // Nothing needs to answer on port 1. Only the saving of the URL at start is checked.
        launch().get().start("http://127.0.0.1:1/api")
        assertEquals("http://127.0.0.1:1/api", launch().get().findViewById<EditText>(R.id.etBaseUrl).text.toString())
    }

    /**
     * setup() drives the activity to resumed. The controller is recorded so tearDown can pause it.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }

    private fun addSensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { sensors.addSensor(it) }

    /**
     * Assertions read the status right after this call, so the event reaches the listeners and
     * updates the views before it returns.
     */
    private fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

    /** A rotation of [degrees] about one device axis (0 = x, 2 = z), as a rotation-vector sample. */
    private fun turn(sensor: Sensor, axis: Int, degrees: Double) {
        // A unit quaternion uses half the angle. For example, 45° about z gives values of (0, 0,
        // 0.383, 0.924).
        val half = Math.toRadians(degrees) / 2
        val values = FloatArray(4)
        values[axis] = sin(half).toFloat()
        values[3] = cos(half).toFloat()
        send(sensor, *values)
    }

    /**
     * Port 0 picks any free port, while HTML tests need the mirror on port 5000. Every request
     * gets an empty default response and is queued for takeRequest.
     */
    private fun server(port: Int = 0) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
        start(InetAddress.getByName("127.0.0.1"), port)
        servers += this
    }

    /**
     * Waits up to two seconds. If no request arrives, the `!!` throws and fails the test.
     */
    private fun MockWebServer.next() = takeRequest(2, TimeUnit.SECONDS)!!

    private fun MockWebServer.nextAzimuthOtherThan(old: Double): Double {
        // Skips up to 50 requests that still repeat the old azimuth. Returning old makes the
        // caller's equality check fail.
        repeat(50) { next().json().getDouble("azimuth").let { if (abs(it - old) > 0.01) return it } }
        return old
    }

    /**
     * Reading the body consumes it, so each request's JSON can be read only once.
     */
    private fun RecordedRequest.json() = JSONObject(body.readUtf8())

    private fun MainActivity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

    private fun MainActivity.button() = findViewById<Button>(R.id.btnStart)

    /**
     * The click toggles the button, so this starts streaming only when the button shows Start.
     */
    private fun MainActivity.start(url: String) {
        findViewById<EditText>(R.id.etBaseUrl).setText(url)
        button().performClick()
    }
}
