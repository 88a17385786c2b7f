/*
 * Reduces the typed CPF to its digits and posts it to the sign-in endpoint; while the call runs,
 * the button is disabled and the spinner is shown. An accepted answer goes through loggedIn.
 * loggedIn stores the login in the app's config, opens the edition named in the intent when there
 * is one, and returns RESULT_OK. MavenFlipBaseActivity's launcher answers RESULT_OK by rebuilding
 * its screen. A refusal or a failed call keeps this screen open with a message.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.ServiceResult
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Sign-in with the subscriber's CPF. The sign-in service decides; only its acceptance stores the
 * login and, when "ed" (and optionally "pageId") came with the intent, opens that edition.
 */
class NeoFlipLoginCpfActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_login_cpf)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btnLogin).setOnClickListener { login() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun login() {
        // Dots, dashes and spaces of a typed CPF are not sent.
        val cpf = findViewById<EditText>(R.id.txtCpf).text.toString().filter { it.isDigit() }

        // Input with no digits at all, such as "abc" or "..-", stops here without sending a
        // request.
        if (cpf.isEmpty()) {
            showMessage(getString(R.string.screens_login_cpf_empty))
            return
        }

        setLoading(true)
        // Clears any earlier refusal or error while the new attempt runs.
        showMessage("")

        MavenFlipApp.getService(1, application).loginCpf(getString(R.string.neoFlipUrlLoginCpf), cpf)
            .enqueue(object : Callback<ServiceResult> {
                override fun onResponse(response: Response<ServiceResult>?, retrofit: Retrofit?) {
                    runOnUiThread {
                        setLoading(false)
                        val result = response?.body()

                        // A null body is treated as a refusal, the same as isSuccess false.
                        if (result != null && result.isSuccess) {
                            loggedIn(cpf, result)
                        } else {
                            // A non-empty message from the server is shown as it is; otherwise the
                            // generic refusal text is shown.
                            showMessage(
                                result?.message?.takeIf { it.isNotEmpty() }
                                    ?: getString(R.string.screens_login_refused)
                            )
                        }
                    }
                }

                // A failed call, as opposed to a refused answer, keeps the typed CPF and shows the
                // connection error.
                override fun onFailure(t: Throwable?) {
                    runOnUiThread {
                        setLoading(false)
                        showMessage(getString(R.string.screens_connection_error))
                    }
                }
            })
    }

    private fun loggedIn(cpf: String, result: ServiceResult) {
        (application as MavenFlipApp).datasourceWrite.apply {
            // openLogout in MavenFlipBaseActivity resets these same three keys to empty strings.
            // USER holds the digits-only CPF.
            setConfig("LOGIN", "TRUE")
            setConfig("USER", cpf)
            setConfig("EMAIL", result.email ?: "")
        }

        // "pageId" is passed on only when it came with the intent.
        intent.getStringExtra("ed")?.let { ed ->
            val edition = Intent(this, NeoFlipEditionActivity::class.java).putExtra("ed", ed)
            // getIntExtra needs a default, so this check keeps an absent pageId from being sent as
            // 0.
            if (intent.hasExtra("pageId")) {
                edition.putExtra("pageId", intent.getIntExtra("pageId", 0))
            }

            // The edition is started before this screen finishes, so it takes this screen's place
            // on top.
            startActivity(edition)
        }

        // RESULT_OK is set only here. Leaving by back or up keeps the result cancelled, so the
        // caller is not rebuilt.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progressLogin).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnLogin).isEnabled = !loading
    }

    private fun showMessage(message: String) {
        findViewById<TextView>(R.id.txtLoginMessage).apply {
            text = message
            visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
