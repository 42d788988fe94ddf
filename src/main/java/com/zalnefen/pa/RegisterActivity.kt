/*
 * Runs a registration screen: it checks a username and password locally, posts them as JSON from a
 * background task, and stores the returned token through Login. attemptRegister is the single
 * entry point for both the keyboard's done action and the sign-up button. It refuses to start
 * while mAuthTask is set, so only one request runs at a time. UserLoginTask clears mAuthTask and
 * restores the form through showProgress(false) in both onPostExecute and onCancelled, which lets
 * a later attempt start. On success the screen shows a toast and closes after a short delay.
 */
package com.zalnefen.pa

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zalnefen.pa.util.Login
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpPost
import org.json.JSONObject
import java.nio.charset.Charset

class RegisterActivity : AppCompatActivity() {

    /**
     * Holds the running registration task; non-null means a request is in flight and further
     * attempts are ignored. Only the task itself resets it to null, when it finishes or is
     * cancelled.
     */
    private var mAuthTask: UserLoginTask? = null
    /**
     * The action bar's up button finishes the screen, and the item is still passed on to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item?.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
       supportActionBar?.setDisplayHomeAsUpEnabled(true)
       supportActionBar?.setDisplayShowHomeEnabled(true)


        // Pressing done on the password keyboard, or enter (reported as IME_NULL), submits the
        // form; returning true consumes the action so it is not handled further.
        findViewById<EditText>(R.id.password_register).setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptRegister()
                    return true
                }
                return false;
            }

        })

        findViewById<Button>(R.id.sign_up_button).setOnClickListener(object: View.OnClickListener  {
            override fun onClick(view: View?) {
               attemptRegister()
            }
        })
    }

    /**
     * Validates both fields and starts UserLoginTask only if they pass. The email field is checked
     * after the password, so when both fail, focusView is overwritten and the email field ends up
     * focused. Errors are cleared first so messages from an earlier attempt don't linger.
     */
    private fun attemptRegister() {
        if (mAuthTask != null) {
            return
        }

        // Reset errors.
        findViewById<AutoCompleteTextView>(R.id.email_register).error = null
        findViewById<EditText>(R.id.password_register).error = null

        // Store values at the time of the register attempt.
        val emailStr = findViewById<AutoCompleteTextView>(R.id.email_register).text.toString()
        val passwordStr = findViewById<EditText>(R.id.password_register).text.toString()

        var cancel = false
        var focusView: View? =null

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(passwordStr) && !isPasswordValid(passwordStr)) {
            findViewById<EditText>(R.id.password_register).error = getString(R.string.error_invalid_password)
            focusView = findViewById<EditText>(R.id.password_register)
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailStr)) {
            findViewById<AutoCompleteTextView>(R.id.email_register).error = getString(R.string.error_field_required)
            focusView = findViewById<AutoCompleteTextView>(R.id.email_register)
            cancel = true
        } else if (!isPhoneValid(emailStr)) {
            findViewById<AutoCompleteTextView>(R.id.email_register).error = getString(R.string.error_invalid_email)
            focusView = findViewById<AutoCompleteTextView>(R.id.email_register)
            cancel = true
        }

        // On any failure, focus moves to the last field that failed and no request is sent.
        if(cancel) {
            focusView?.requestFocus()
        } else {
            // The form is hidden before the task starts, and UserLoginTask is responsible for
            // calling showProgress(false) again.
            showProgress(true)
            // Assigning mAuthTask before execute makes the guard at the top of this method reject
            // repeated taps immediately.
            mAuthTask = UserLoginTask(emailStr, passwordStr)
            mAuthTask!!.execute(null as Void?)

        }
    }

    private fun isPhoneValid(phone: String): Boolean {
        return true
    }

    private fun isPasswordValid(password: String): Boolean {
        // Requires at least five characters: a 4-character password gives false and a 5-character
        // one gives true.
        return password.length > 4
    }

    /**
     * Shows the progress UI and hides the register form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Form and spinner cross-fade over the system's short animation duration, with
            // visibility set up front and set again when each fade ends.
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

            findViewById<ScrollView>(R.id.register_form).visibility = if (show) View.GONE else View.VISIBLE
            // Fades the form to alpha 0 when progress is shown and back to 1 otherwise; the
            // listener re-applies the final visibility at the end of the fade.
            findViewById<ScrollView>(R.id.register_form).animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ScrollView>(R.id.register_form).visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            findViewById<ProgressBar>(R.id.register_progress).visibility = if (show) View.VISIBLE else View.GONE
            // The spinner gets the opposite fade, so the two views swap places.
            findViewById<ProgressBar>(R.id.register_progress).animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ProgressBar>(R.id.register_progress).visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            findViewById<ProgressBar>(R.id.register_progress).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<ScrollView>(R.id.register_form).visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    object ProfileQuery {
        val PROJECTION = arrayOf<String>(
                CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.Data.IS_PRIMARY)

        val ADDRESS = 0
        val IS_PRIMARY = 1
    }

    /**
     * Runs the network request off the main thread and hands a Boolean to onPostExecute, which
     * runs on the main thread and may touch views.
     */
    inner class UserLoginTask internal constructor(private val mEmail: String, private val mPassword: String) : AsyncTask<Void, Void, Boolean>() {

        /**
         * Returns true only when the response parses as JSON whose code is 0; a missing body, a
         * failed request or a non-zero code all end in false.
         */
        override fun doInBackground(vararg p0: Void?): Boolean {
            try {
                // Build the body with JSONObject so that user input is escaped properly.
                val body = JSONObject()
                        .put("username", mEmail)
                        .put("password", mPassword)
                        .toString()
                // The request is sent with the JSON body encoded as UTF-8 and waits for the parsed
                // response; the result destructures into data or error.
                val (request, response, result)  = "https://app.example/api/register"
                        .httpPost()
                        .body(body, Charset.forName("utf8"))
                        .responseJson()

                val (data, error ) = result
                Log.i("devlog", "login result received: " + (data != null))
                // A code of 0 counts as success: the token field is then read and saved together
                // with the username through Login.setLogin.
                if (data != null && data.obj().getInt("code") == 0) {

                    Log.i("devlog", "code: " + data.obj().getInt("code"))
                    val token = data.obj().getString("token")
                    Login.setLogin(applicationContext, mEmail, token)
                    return true;

                }
            } catch (e: InterruptedException) {
                return false
            }

            return false
        }

        /**
         * Clears mAuthTask and restores the form before acting on the result, so a new attempt can
         * start. On success it shows a toast and finishes after 1500 ms through a delayed post on
         * the decor view; otherwise it puts an error on the password field and focuses it.
         */
        override fun onPostExecute(success: Boolean?) {
            mAuthTask = null
            showProgress(false)

            if (success!!) {
                Toast.makeText(applicationContext, "注册成功", Toast.LENGTH_SHORT).show()
                window.decorView.postDelayed({ finish() }, 1500)
            } else {
                findViewById<EditText>(R.id.password_register).error = getString(R.string.error_incorrect_password)
                findViewById<EditText>(R.id.password_register).requestFocus()
            }
        }

        /**
         * Cancellation clears the same state as completion but shows no message.
         */
        override fun onCancelled() {
            mAuthTask = null
            showProgress(false)
        }
    }

}
