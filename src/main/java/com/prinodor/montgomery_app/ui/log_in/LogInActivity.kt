/*
 * Runs the login screen: it wires the form, injects a presenter through Dagger and attaches itself
 * as that presenter's view. On start it reads the shared auth preferences; a saved logged-in flag
 * restores the token and user id into App's loginUser and opens the event list directly, otherwise
 * the presenter creates an auth client. Two stores are used: the auth store written by
 * saveLoggedInUserToPreferencies, and this activity's own preferences holding username, password
 * and the remember-me flag. Sign-in checks input and connectivity, saves the form, then hands the
 * credentials to the presenter.
 */
package com.prinodor.montgomery_app.ui.log_in

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.di.component.DaggerActivityComponent
import com.prinodor.montgomery_app.di.module.ActivityModule
import com.prinodor.montgomery_app.model.LoginUser
import com.prinodor.montgomery_app.ui.BaseActivity
import com.prinodor.montgomery_app.ui.event_list.EventListActivity
import com.prinodor.montgomery_app.utils.Constants
import com.prinodor.montgomery_app.utils.DialogUtil
import com.prinodor.montgomery_app.utils.TextUtil
import com.vptarasov.montgomery_app.R

import javax.inject.Inject

public class LogInActivity : BaseActivity(), LogInContract.View {

    private lateinit var tVForgotPassword: TextView

    private lateinit var eTUserName: EditText

    private lateinit var eTPassword: EditText

    private lateinit var btnLogIn: Button

    private lateinit var pBLogIn: ProgressBar

    private lateinit var cbRememberMe:CheckBox

    @Inject
    lateinit var presenter: LogInContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("== LoginActivity","onCreate")
        setContentView(R.layout.activity_log_in)
        // Injection must come before onStart, which calls the presenter.
        injectDependency()
        // initView assigns the lateinit cbRememberMe, so it must run before the listener below is
        // attached.
        initView()

        // Both states save the form, so unchecking the box at once removes the stored password.
        cbRememberMe.setOnClickListener {
            if (cbRememberMe.isChecked){
                Log.d("onCreate","clicked RememberMe")
                saveSettings()
            } else {
                Log.d("onCreate","unclicked RememberMe")
                saveSettings()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("== LoginActivity","onStart")
        val sharedPreferencies = getSharedPreferences(Constants.PREF_STORAGE_AUTH, Context.MODE_PRIVATE)
        if (sharedPreferencies == null) return
        // This flag is written only by saveLoggedInUserToPreferencies, and only once a non-empty
        // user id has been received.
        val isLoggedIn = sharedPreferencies.getBoolean(this.getString(R.string.is_logged_in), false)
        if (isLoggedIn) {
            Log.d("id_token","on start before "+App.instance?.loginUser?.okta_id)
            // Missing keys fall back to empty strings; if App.instance or its loginUser is null,
            // the assignment is skipped.
            App.instance?.loginUser?.okta_id = sharedPreferencies.getString(getString(R.string.id_token), "")!!
            App.instance?.loginUser?.user_id = sharedPreferencies.getString(getString(R.string.user_id), "")!!
            Log.d("id_token","on start after "+App.instance?.loginUser?.okta_id)
            // showEventListActivity finishes this activity, but getSettings below still runs in
            // this call.
            showEventListActivity()
        } else {
            Log.d("onStart","createAuthClient")
            presenter.createAuthClient(this)
        }
        getSettings()
    }

    /**
     * Reads the fields as they are now, so toggling the box before typing stores an empty
     * username. commit writes to the activity's private preferences synchronously.
     */
    fun saveSettings(){
        val username = getUsernameFromEditText()
        val password = getPasswordFromEditText()
        val rememberMe = cbRememberMe.isChecked
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        val edit = sharedPref.edit()

        edit.putString("username", username)
        // The password is kept only while remember-me is checked, to fill the field next time
        if (rememberMe) edit.putString("password", password) else edit.remove("password")
        edit.putBoolean("rememberMe", rememberMe)
        edit.commit()
    }

    fun getSettings(){
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        cbRememberMe.isChecked= sharedPref.getBoolean("rememberMe", false)
        if (cbRememberMe.isChecked){
            eTUserName.setText(sharedPref.getString("username",""))
            eTPassword.setText(sharedPref.getString("password",""))
        }
        val email = sharedPref.getString("username","")
        // With no saved username nothing is sent: putFreePending skips an empty email
        var emailPending = ""
        if(!email.isNullOrEmpty()) { emailPending = email }
        presenter.putFreePending(emailPending)
    }

    /**
     * Assigns every lateinit view; the log-in and forgot-password handlers read the fields when
     * clicked, not when wired.
     */
    override fun initView() {
        Log.d("== LoginActivity","initView")
        eTUserName = findViewById(com.prinodor.montgomery.R.id.editTextUserName)
        eTPassword = findViewById(com.prinodor.montgomery.R.id.editTextPassword)
        btnLogIn = findViewById(com.prinodor.montgomery.R.id.buttonLogIn)
        btnLogIn.setOnClickListener {
            signIn(getUsernameFromEditText(), getPasswordFromEditText())
        }
        tVForgotPassword = findViewById(com.prinodor.montgomery.R.id.textViewForgotPassword)
        tVForgotPassword.setOnClickListener {
            showPasswordForgotSendingForm()
        }
        pBLogIn = findViewById(com.prinodor.montgomery.R.id.progressBarLogIn)
        cbRememberMe = findViewById(R.id.checkBoxRememberMe)

    }

    /**
     * Finishing removes the login screen, so Back from the event list does not return here.
     */
    override fun showEventListActivity() {
        startActivity(Intent(this, EventListActivity::class.java))
        this.finish()
    }

    override fun showProgress() {
        pBLogIn.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        pBLogIn.visibility = View.GONE
    }

    override fun getUsernameFromEditText(): String {
        return eTUserName.text.toString()
    }

    override fun getPasswordFromEditText(): String {
        return eTPassword.text.toString()
    }

    /**
     * The dialog cannot be dismissed by tapping outside; it starts with the current username text,
     * and only a valid email is sent to the presenter, otherwise a centred toast is shown.
     */
    override fun showPasswordForgotSendingForm() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(R.string.forgotPasswordTitle)
        builder.setMessage(R.string.please_confirm_your_email)

        val input = EditText(this)
        input.setText(getUsernameFromEditText())
        builder.setView(input)

        // Set up the buttons
        builder.setPositiveButton(R.string.restore) { dialog, which ->
            if (TextUtil.isEmailValid(input.text)) {
                dialog.dismiss()
                presenter.sentForgotPassword(
                    input.text.toString(), apiResult
                )
            } else {
                val toast = Toast.makeText(this, "Email address not valid", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which ->
            dialog.cancel()
            dialog.dismiss()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    override fun showInfoMessage(title: String, message: String) {
        DialogUtil.showSimpleDialogMessage(this,title,message)
    }

    /**
     * Checks run in order: both fields non-empty, then network availability, and only then are
     * settings saved and credentials sent.
     */
    private fun signIn(username: String, password: String){
        if (username.isEmpty() or password.isEmpty()) {
            showInfoMessage("","Must not be null")
        } else if (!App.instance?.isNetworkAvailable()!!) {
            Toast.makeText(App.instance!!.applicationContext,getString(R.string.check_internet_connection)+"[0]",Toast.LENGTH_SHORT).show()
        } else {
            saveSettings()
            presenter.sentUserCredentials(username, password)
        }
    }

    /**
     * The token is written only when non-empty, so an empty okta_id keeps any earlier token.
     * Example: okta_id "x" with user_id "" saves the token but not the logged-in flag, so the next
     * onStart goes through createAuthClient again.
     */
    override fun saveLoggedInUserToPreferencies(loginUser: LoginUser) {
        val sharedPreferencies = getSharedPreferences(
            Constants.PREF_STORAGE_AUTH,
            Context.MODE_PRIVATE
        )
        if (sharedPreferencies == null) return
        val editor = sharedPreferencies.edit()
        if (loginUser.okta_id != "")
            editor.putString(
                this.getString(R.string.id_token),
                loginUser.okta_id
            )
        // Signed in for the next start only once the user id from the profile is saved
        if (loginUser.user_id != "") {
            editor.putBoolean(this.getString(R.string.is_logged_in), true)
            editor.putString(
                this.getString(R.string.user_id),
                loginUser.user_id
            )
        }
        editor.commit()
    }

    /**
     * Builds the activity component around this activity, fills the injected presenter, then
     * attaches this view so presenter calls have a target.
     */
    private fun injectDependency() {
        val activityComponent = DaggerActivityComponent.builder()
            .activityModule(ActivityModule(this))
            .build()
        activityComponent.inject(this)
        presenter.attach(this)
    }
}
