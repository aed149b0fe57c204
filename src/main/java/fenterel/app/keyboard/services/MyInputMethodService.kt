/*
 * Runs a custom on-screen keyboard whose keys type into an EditText inside the keyboard's own
 * view, not into the host app's field. Tapping send renders that field to a bitmap and saves it as
 * a PNG, through MediaStore on API 25 and lower and in private app storage otherwise, then puts a
 * readable URI for it on the clipboard. onCreateInputView builds the view, loads preferences and
 * the optional custom font, and starts an asynchronous subscription check; onStartInput rebuilds
 * the view on every input start. The subscription flag lives in isSubscribed and is mirrored to
 * the isSubscribeUser preference, which onClick reads back when offline.
 */
package fenterel.app.keyboard.services

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import com.fenterel.fenterel_font.keyboard.CustomKeyboardView

import fenterel.app.R

import api.SubscriptionService

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.Random

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Acts as both the key listener and the send-button click listener, so key presses and sends are
 * handled in this one class. Most members dereference editText, keyboardView or preferences with
 * !!, so they assume onCreateInputView has already run.
 */
class MyInputMethodService : InputMethodService(), View.OnClickListener, KeyboardView.OnKeyboardActionListener
{
    // Collects the typed text and is also the view that gets rendered into the sent image; it is
    // rebound each time the view is rebuilt.
    private var editText: EditText ? = null
    private var sendButton : AppCompatImageView? = null
    // Opened as MyPref in onCreateInputView and read for the keys fileName, userId and
    // isSubscribeUser.
    private var preferences: SharedPreferences?=null
    private var keyboardView: CustomKeyboardView? = null
    // Set from the server's success field, forced false for an empty or "null" user id, and
    // reloaded from preferences when a send happens offline.
    private var isSubscribed = false


    // Lays the field out again at its current bounds and draws it onto a new ARGB_8888 bitmap of
    // the same size. A zero width or height makes createBitmap throw; the exception is caught and
    // null is returned.
    private fun captureEditText(text: EditText, caption: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = Bitmap.createBitmap(text.width, text.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            text.layout(text.left, text.top, text.right, text.bottom)
            text.draw(canvas)
        } catch (ex: java.lang.Exception) {
            bitmap = null
        }
        return bitmap
    }

    // Saves the bitmap through MediaStore (used on API 25 and lower) and returns its content URI,
    // or null when the image could not be saved.
    private fun saveBitmapToMediaStore(context: Context, bitmap: Bitmap): Uri? {
        return try {
            val str = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "Title", null)
            Uri.parse(str)
        } catch (e: java.lang.Exception) {
            null
        }
    }

    // Returns the font named by the fileName preference if that file exists under the data
    // directory in app_flutter/customFonts, otherwise null. An empty or missing name skips the
    // file check.
    private fun getCustomFontFile(): File?
    {
        var file: File? = null
        val fontName = preferences!!.getString("fileName", "")
        if (fontName?.isNotEmpty()!!)
        {
            val dir = this.dataDir.absolutePath
            val fontFile = File("$dir/app_flutter/customFonts/$fontName")
            if (fontFile.exists())
            {
                file = fontFile
            }
        }

        return file
    }

    // Builds a paint whose text size equals the bitmap width in pixels (a 720-pixel-wide bitmap
    // gives 720f), applies the custom typeface when one exists, and draws the bitmap onto a canvas
    // over itself. Any exception is swallowed, and the same bitmap object is always returned.
    private fun drawTextOnBitmap(bitmap: Bitmap, caption: String): Bitmap {
        try {
            val canvas = Canvas(bitmap)

            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            val fontSize = bitmap.width.toFloat()

            paint.textSize = fontSize

            paint.isAntiAlias = false
            paint.isFilterBitmap = true
            paint.isDither = true

            if (getCustomFontFile() != null)
            {
                paint.setTypeface(Typeface.createFromFile(getCustomFontFile()))
            }

            canvas.drawBitmap(bitmap, 0f, 0f, paint)
        } catch (ex: java.lang.Exception) {
        }
        return bitmap
    }

    // Each call inflates a new Keyboard from the XML resource; invalidate makes the view redraw so
    // the new keys show at once.
    private fun setKeyboardLayout(id: Int)
    {
        val keyboard = Keyboard(this, id)
        keyboardView!!.setKeyboard(keyboard)
        keyboardView!!.invalidate()
    }

    fun saveBitmapToFile(bitmap: Bitmap?): Uri?
    {
        try {
            val options = BitmapFactory.Options()
            options.inSampleSize = calculateInSampleSize(options, 100, 100)
            options.inJustDecodeBounds = false
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap!!,
                bitmap.width, bitmap.height, true)

            val mFile = File(filesDir, "image" + Random().nextInt() + ".png")

            // openFileOutput takes only the file name and opens it in filesDir, which is the same
            // file that mFile points to.
            val fileOutputStream: FileOutputStream = openFileOutput(mFile.name, Context.MODE_PRIVATE)
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()

            return Uri.fromFile(File(mFile.absolutePath))
        } catch (e: Exception) {
            Log.e("Your Error Message", e.message!!)
        }
        return null
    }

    // Returns the largest power of two that still leaves half of each side at or above the
    // requested size. Example: an 800x1000 image with a 100x100 request has halves of 400 and 500;
    // the loop doubles 1 to 2, 4 and 8, and stops once 400/8 = 50 falls below 100, so it returns
    // 8. Images at or under the request return 1.
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    // Queries MediaStore for a row whose DATA column equals the path and builds a content URI from
    // its _ID. If no row exists and the path is non-empty, it inserts a new row with that path and
    // returns the URI from the insert. An empty path returns null. The cursor is closed in every
    // case.
    fun getImageContentUri(context: Context, absPath: String): Uri? {
        Log.v(ContentValues.TAG, "getImageContentUri: $absPath")
        val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID),
            MediaStore.Images.Media.DATA + "=? ", arrayOf(absPath), null)
        var imageContentUri: Uri?
        if (cursor != null && cursor.moveToFirst()) {
            val id: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
        } else {
            // If the image does not exist yet, create it
            if (absPath.isNotEmpty()) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, absPath)
                imageContentUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                imageContentUri = null
            }
        }
        cursor?.close()
        return imageContentUri
    }

    // Acts only on the send button. It refreshes the subscription flag, captures the field, saves
    // the image, resolves a content URI, puts a shareable URI on the clipboard, and finally clears
    // the field and frees the bitmap.
    override fun onClick(view: View?)
    {
        if (view!!.id == R.id.imageViewSend){
            // When offline, the last stored subscription result replaces the in-memory flag. When
            // online, the flag from the latest check is kept.
            if (!isNetworkAvailable(this)) {
                if (preferences != null) {
                    isSubscribed = preferences!!.getBoolean("isSubscribeUser", false)
                }
            }

            Log.d("Status888", "isSubscribeUser...." + isSubscribed)
            var bitmap: Bitmap? = null
            editText!!.clearFocus()
            // An empty field skips image creation and goes straight to resetting the input type
            // below.
            if (editText!!.text.length > 0) {
                bitmap = captureEditText(editText!!, editText!!.text.toString())
                // drawTextOnBitmap returns the object it was given, so bitmap and bitmapDraw are
                // the same image.
                var bitmapDraw: Bitmap = drawTextOnBitmap(bitmap!!, editText!!.text.toString())

                // API 25 and lower get a content URI from MediaStore. Newer versions get a private
                // file URI, which is wrapped through FileProvider below.
                val imageUri: Uri? = if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
                    saveBitmapToMediaStore(baseContext, bitmapDraw)
                else
                    saveBitmapToFile(bitmapDraw)


                var imagePath : String? = imageUri?.path
                // If the image could not be saved the send ends here, before the clipboard is
                // touched, and the text stays in the field. The MediaStore already gave a content
                // URI, so only a file URI is looked up there.
                val isContent = imageUri?.scheme == "content"
                val contentUri = if (isContent) imageUri else getImageContentUri(this, imagePath ?: return)
                // For a file URI this is the file name, such as image123.png.
                val  label : String? =  imageUri?.lastPathSegment
                val clipDescription: ClipDescription = ClipDescription(label, arrayOf("image/*"))
                InputContentInfoCompat(contentUri!!, clipDescription, null)

                // Other apps cannot read a private file path, so a file is turned into a content
                // URI through the FileProvider authority. That authority must match a provider
                // whose paths cover filesDir, or getUriForFile throws. A MediaStore content URI is
                // used as it is.
                var clipUri: Uri? = if (isContent) imageUri else imagePath?.let { File(it) }?.let {
                    FileProvider.getUriForFile(
                        this,
                        "fenterel.app.provider",
                        it
                    )
                }
                val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // newUri asks the content resolver for the URI's MIME type and uses it in the clip
                // description.
                var clipData = ClipData.newUri(contentResolver,"image",clipUri)
                // A failed setPrimaryClip is logged and shown in a toast, but the field is still
                // cleared below.
                try {
                    clipboard.setPrimaryClip(clipData)
                } catch (e: Exception) {
                    Log.e(
                        MyInputMethodService::class.java.simpleName,
                        "Exception clipping Uri", e
                    )
                    Toast.makeText(this,"Exception: "+e.message,Toast.LENGTH_SHORT).show()
                }

                editText!!.text!!.clear()
                // This bare multi-line flag is replaced after the if block with the full text
                // class plus multi-line value.
                editText!!.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE)


                // Garbage Collection
                if (!bitmapDraw.isRecycled())
                {
                    // The PNG has already been written, so the pixel memory can be released here.
                    bitmapDraw.recycle()
                    System.gc()
                }
            }
            // This runs after every send tap, including an empty one but not one whose image could
            // not be saved, so the field is then multi-line with no enter action.
            editText!!.inputType =(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            editText!!.setSingleLine(false)
            editText!!.imeOptions = (EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        }
    }

    // Inflates a new view on every call and rebinds all view fields, replacing earlier references.
    // Preferences must load first because getCustomFontFile reads them, and keyboardView must be
    // bound before setKeyboardLayout uses it. Each font check reads preferences and the file
    // system again.
    override fun onCreateInputView(): View
    {
        preferences = getSharedPreferences("MyPref", MODE_PRIVATE)

        val view = layoutInflater.inflate(R.layout.keyboard_view, null)

        keyboardView = view.findViewById(R.id.keyboard_view)
        editText = view.findViewById(R.id.editTextKeyboard)
        editText!!.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        editText!!.setSingleLine(false)
        editText!!.imeOptions = (EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        sendButton = view.findViewById(R.id.imageViewSend)

        if (getCustomFontFile() != null)
        {
            editText!!.setTypeface(Typeface.createFromFile(getCustomFontFile()))
        }

        setKeyboardLayout(R.xml.kbd_alpha)

        keyboardView!!.setOnKeyboardActionListener(this)
        sendButton!!.setOnClickListener(this)


        if (getCustomFontFile() != null)
        {
            FontInstaller.install(this, "DEFAULT", getCustomFontFile())
        }

        // A missing userId reads as an empty string, which checkSubscription treats as not
        // subscribed without sending a request.
        val userId = preferences!!.getString("userId","")!!
        checkSubscription(userId)

        return view
    }

    override fun onEvaluateInputViewShown(): Boolean {
        return super.onEvaluateInputViewShown()
    }

    // Edits the internal field at its cursor. Some codes delete, add a new line or space, toggle
    // shift, or switch between the alpha, symbol and number layouts. Any other code is cast to a
    // character and inserted; for example, 97 gives "a", or "A" while shifted. Shift stays on
    // until it is toggled again.
    override fun onKey(primaryCode: Int, keyCodes: IntArray?)
    {
        when(primaryCode)
        {
            Keyboard.KEYCODE_DELETE ->
            {
                // Removes the one character before the selection start; at position 0 nothing
                // happens.
                if (editText!!.selectionStart > 0)
                {
                    editText!!.text.delete(editText!!.selectionStart - 1, editText!!.selectionStart)
                }
            }
            301 ->
            {
                editText!!.text.insert(editText!!.selectionEnd, "\n")
            }
            233 ->
            {
                keyboardView!!.setShifted(!keyboardView!!.isShifted())
            }
            234 -> setKeyboardLayout(R.xml.kbd_alpha)
            35 -> setKeyboardLayout(R.xml.kbd_symbol)
            310 -> setKeyboardLayout(R.xml.kbd_number)
            32 ->
            {
                editText!!.text.insert(editText!!.selectionStart, " ")
            }
            else ->
                {
                val character = primaryCode.toChar()

                editText!!.text.insert(editText!!.selectionStart, if(keyboardView!!.isShifted()) character.toString().uppercase(Locale.ROOT) else character.toString())
                if (editText!!.selectionEnd != editText!!.length())
                {
                    editText!!.setSelection(editText!!.selectionEnd)
                }
                else
                {
                    editText!!.setSelection(editText!!.length())
                }
            }
        }
    }

    override fun onText(text: CharSequence?)
    {
    }
    override fun onPress(primaryCode: Int)
    {
    }

    override fun onRelease(primaryCode: Int)
    {
    }

    // Every input start swaps in a freshly built view, so the typed text, the shift state and the
    // layout reset, and a new subscription check is sent.
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Re-create the input view when input is started
        setInputView(onCreateInputView())
    }

    override fun onStartInputView(editorInfo: EditorInfo, restarting: Boolean) {
        // Check if the current input supports images
        val supportedMimeTypes = EditorInfoCompat.getContentMimeTypes(editorInfo)
        var supportsImages = false
        for (mimeType in supportedMimeTypes) {
            if (ClipDescription.compareMimeTypes(mimeType, "image/jpeg")) {
                supportsImages = true
                break
            }
        }



    }

    override fun swipeLeft() {
    }

    // Returning true shows the keyboard for every show request, including implicit ones.
    override fun onShowInputRequested(flags: Int, configChange: Boolean): Boolean {
        return true
    }
    override fun swipeRight() {
    }

    override fun swipeDown() {
    }

    override fun swipeUp() {
    }

    // Has no fields, so Gson keeps nothing from the response's data object; only success is used.
    class SubscriptionInfo

    data class SubscriptionData(
        val data: SubscriptionInfo?,
        val success: Boolean
    )

    object ApiClient {
        /**
         * Retrofit's builder rejects a base URL that does not end in '/', so the trailing slash
         * must stay. The system property subscription.baseUrl points the client elsewhere.
         */
        private val BASE_URL = "https://dev-api.keyboard-service.example/users/checkUserSubscription/"

        /**
         * Each call builds a new Retrofit instance with a Gson converter.
         */
        fun getRetrofit() : Retrofit =
            Retrofit.Builder()
                .baseUrl(System.getProperty("subscription.baseUrl", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()

    }

    fun getPreferences(): SharedPreferences? {
        return preferences
    }

    // Sends the check asynchronously. On Android, Retrofit runs the callback on the main thread,
    // where success is stored in isSubscribed and in the isSubscribeUser preference. An empty id,
    // or "null" in any letter case, sets both to false at once with no request.
    fun checkSubscription(userId: String) {

        Log.d("TAG88", "userId is .....: "+userId)
        if(userId.isNotEmpty() && !userId.equals("null",true)){

            val apiService = ApiClient.getRetrofit().create(SubscriptionService::class.java)

            apiService.checkUserSubscription(userId).enqueue(object : Callback<SubscriptionData> {
                override fun onResponse(call: Call<SubscriptionData>, response: Response<SubscriptionData>) {
                    // Retrofit gives no body for non-2xx responses, so those responses, like
                    // failures, leave the flag and the preference unchanged.
                    if (response.body() != null) {
                        val subscriptionStatus = response.body()!!.success
                        setSubscribed(response.body()!!.success)
                        if (getPreferences()!=null) {
                            val mEditor = getPreferences()!!.edit()
                            mEditor.putBoolean("isSubscribeUser", getSubscribed())
                            mEditor.commit()
                            mEditor.apply()
                        }
                    }
                }

                override fun onFailure(call: Call<SubscriptionData>, t: Throwable) {
                }
            })
        } else {
            isSubscribed = false
            if (preferences!=null) {
                val mEditor = preferences!!.edit()
                mEditor.putBoolean("isSubscribeUser", isSubscribed)
                mEditor.commit()
                mEditor.apply()
            }
        }
    }
    // On API 29 and newer, returns true only when the active network has a Wi-Fi, cellular or
    // Ethernet transport; no active network or any other transport gives false. Older versions use
    // NetworkInfo, which also counts a network that is still connecting.
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API level 29 (Android 10) or newer
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // API level < 29
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }
    }

    // Accessors used by the anonymous Retrofit callback to read and write the flag.
    fun getSubscribed(): Boolean {
        return isSubscribed
    }

    fun setSubscribed(subscribed: Boolean) {
        isSubscribed = subscribed
    }
}
