/*
 * Drives MyInputMethodService under Robolectric: each test seeds the MyPref preferences and calls
 * open() to start input and lay out the keyboard view. It then feeds keys through onKey or clicks
 * send, and checks the keyboard's own text field, the clipboard, Typeface.DEFAULT or the stored
 * subscription flag. Subscription tests point the service at a local HttpServer through the
 * subscription.baseUrl property, which @After clears.
 */
package fenterel.app.keyboard.services

import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.inputmethodservice.Keyboard
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.View.MeasureSpec
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.fenterel.fenterel_font.keyboard.CustomKeyboardView
import com.sun.net.httpserver.HttpServer
import fenterel.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MyInputMethodServiceTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own created service,
     * server and request count.
     */
    private val service = Robolectric.buildService(MyInputMethodService::class.java).create().get()
    private val preferences = service.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    private val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * A font the test machine must have; copyTo fails without it.
     */
    private val font = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
    private lateinit var view: View
    /**
     * Looked up again on each use, so these work only after open() and always read the newest
     * view.
     */
    private val field get() = view.findViewById<EditText>(R.id.editTextKeyboard)
    private val keyboard get() = view.findViewById<CustomKeyboardView>(R.id.keyboard_view).keyboard
    private var server: HttpServer? = null
    private val requests = AtomicInteger()

    // Starts input as the host does and lays the input view out as its window would.
    private fun open() {
        service.onStartInput(EditorInfo(), false)
        view = service.onCreateInputView()
        // Without measure and layout the field's width stays 0, and the send test's PNG width
        // check could not hold.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    // A copy of a font the machine has, where the keyboard looks for custom fonts.
    private fun installFont() = font.copyTo(File(service.dataDir, "app_flutter/customFonts/custom.ttf"))

    private fun type(text: String) = text.forEach { service.onKey(it.code, null) }

    private fun send() = view.findViewById<View>(R.id.imageViewSend).performClick()

    @After
    fun stopServer() {
        server?.stop(0)
        System.clearProperty("subscription.baseUrl")
    }

    @Test
    fun opensWithTheAlphaKeyboardAndTheStoredFont() {
        val custom = installFont()
        preferences.edit().putString("fileName", "custom.ttf").commit()
        open()
        // q on the first key marks the letter layout; the typeface checks show that the stored
        // file went both to the field and into Typeface.DEFAULT.
        assertEquals('q'.code, keyboard.keys[0].codes[0])
        assertEquals(Typeface.createFromFile(custom), field.typeface)
        assertEquals(Typeface.createFromFile(custom), Typeface.DEFAULT)
    }

    @Test
    fun opensWithTheDefaultFontWhenTheStoredFileIsMissing() {
        val custom = installFont()
        preferences.edit().putString("fileName", "missing.ttf").commit()
        val before = Typeface.DEFAULT
        open()
        assertNotEquals(Typeface.createFromFile(custom), field.typeface)
        // Same object as before: a fileName that names no existing file installs nothing as the
        // default.
        assertSame(before, Typeface.DEFAULT)
    }

    @Test
    fun keysTypeShiftDeleteAndSwitchLayouts() {
        open()
        // Delete on an empty field must leave it empty, or the text would not start with h.
        service.onKey(Keyboard.KEYCODE_DELETE, null)
        type("h")
        // The asserts pin what these codes do: after 233 both letters of ij come out upper case,
        // while space and newline pass as typed; 35 then puts ! on the first key, 310 puts 1, and
        // 234 brings back q.
        service.onKey(233, null)
        type("ij \n")
        assertEquals("hIJ \n", field.text.toString())
        service.onKey(Keyboard.KEYCODE_DELETE, null)
        assertEquals("hIJ ", field.text.toString())
        service.onKey(35, null)
        assertEquals("!", keyboard.keys[0].label)
        service.onKey(310, null)
        assertEquals("1", keyboard.keys[0].label)
        service.onKey(234, null)
        assertEquals("q", keyboard.keys[0].label)
    }

    @Test
    fun sendPutsThePngsContentUriOnTheClipboard() {
        open()
        type("hello")
        send()
        val clip = clipboard.primaryClip!!
        val uri = clip.getItemAt(0).uri
        // The URI is the provider prefix plus one segment, which is the PNG's name in filesDir.
        assertEquals("content://fenterel.app.provider/files/" + uri.lastPathSegment, uri.toString())
        assertTrue(uri.lastPathSegment!!.endsWith(".png"))
        assertEquals("image/png", clip.description.getMimeType(0))
        val png = File(service.filesDir, uri.lastPathSegment!!)
        // The PNG is as wide as the laid-out field, and the text is cleared after the send.
        assertEquals(field.width, BitmapFactory.decodeFile(png.path).width)
        assertEquals("", field.text.toString())
    }

    // Sends as a device on API 25, where the image is saved through the MediaStore.
    private fun sendOnApi25() {
        val sdk = Build.VERSION.SDK_INT
        // Restored in finally, so a send that throws leaves no later code on API 25.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            send()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun sendOnApi25ClipsTheMediaStoreImageAndAddsNoOtherRow() {
        open()
        type("hello")
        val image = Uri.parse("content://media/external/images/media/1")
        // The service's one MediaStore insert is expected to come back as this URI; the registered
        // stream takes the image bytes.
        shadowOf(service.contentResolver).registerOutputStream(image, ByteArrayOutputStream())
        sendOnApi25()
        assertEquals(1, shadowOf(service.contentResolver).insertStatements.size)
        assertEquals(image, clipboard.primaryClip!!.getItemAt(0).uri)
        assertEquals("", field.text.toString())
    }

    @Test
    fun aSendThatCannotSaveKeepsTheTextAndTheClipboard() {
        open()
        type("hello")
        // No stream is registered here, and the asserts after both sends require that this send
        // also left the clip and the text untouched.
        sendOnApi25()
        val files = service.filesDir
        files.deleteRecursively()
        // A plain file in place of filesDir stops the PNG from being written.
        files.createNewFile()
        send()
        assertFalse(clipboard.hasPrimaryClip())
        assertEquals("hello", field.text.toString())
    }

    @Test
    fun sendOnAnEmptyFieldOnlyResetsTheInputType() {
        open()
        // Non-default values go in first, so the reset after an empty send is visible.
        field.inputType = InputType.TYPE_CLASS_NUMBER
        field.imeOptions = EditorInfo.IME_ACTION_DONE
        send()
        assertFalse(clipboard.hasPrimaryClip())
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, field.inputType)
        assertEquals(EditorInfo.IME_FLAG_NO_ENTER_ACTION, field.imeOptions)
    }

    @Test
    fun calculateInSampleSizeHalvesUntilTheRequestedSize() {
        val options = BitmapFactory.Options()
        assertEquals(1, service.calculateInSampleSize(options, 100, 100))
        options.outWidth = 1000
        options.outHeight = 800
        // A sample size of 8 turns 1000 by 800 into 125 by 100, reaching the requested height,
        // where 4 would leave 250 by 200.
        assertEquals(8, service.calculateInSampleSize(options, 100, 100))
    }

    // A server of the test's own on 127.0.0.1: "paid" is subscribed, any other id gets HTTP 500.
    private fun serve() {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/users/checkUserSubscription/") { exchange ->
                requests.incrementAndGet()
                val paid = exchange.requestURI.path.endsWith("/paid")
                val body = """{"success": true}""".toByteArray()
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(if (paid) 200 else 500, if (paid) body.size.toLong() else -1)
                if (paid) exchange.responseBody.write(body)
                exchange.close()
            }
            start()
        }
        System.setProperty("subscription.baseUrl", "http://127.0.0.1:${server!!.address.port}/users/checkUserSubscription/")
    }

    private fun stored() = preferences.getBoolean("isSubscribeUser", false)

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds and returns quietly on timeout.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun aPaidAnswerIsKeptAndStored() {
        serve()
        preferences.edit().putString("userId", "paid").commit()
        open()
        waitFor { stored() }
        assertTrue(stored())
        assertTrue(service.getSubscribed())
    }

    @Test
    fun nullIdStoresFalseWithNoRequestAndAnErrorKeepsTheStoredFlag() {
        serve()
        preferences.edit().putString("userId", "NULL").putBoolean("isSubscribeUser", true).commit()
        open()
        // Checked without waiting: the id NULL clears the stored flag during open(), and the count
        // is still 0.
        assertFalse(stored())
        assertEquals(0, requests.get())

        preferences.edit().putString("userId", "broken").putBoolean("isSubscribeUser", true).commit()
        open()
        // Two requests in all are expected by now, with none more after the pause, and the 500
        // left the stored true in place.
        waitFor { requests.get() == 2 }
        Thread.sleep(500)
        assertEquals(2, requests.get())
        assertTrue(stored())
    }

    @Test
    fun offlineSendReadsTheStoredFlagBack() {
        open()
        val connectivity = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setDefaultNetworkActive(false)
        // Written after open(), so the true can only come from what send reads back while the
        // network is inactive.
        preferences.edit().putBoolean("isSubscribeUser", true).commit()
        send()
        assertTrue(service.getSubscribed())
    }
}
