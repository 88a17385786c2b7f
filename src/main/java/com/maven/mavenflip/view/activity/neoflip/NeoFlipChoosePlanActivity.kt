/*
 * Fills listPlans from the neoflip_plans array and, on a tap, posts that plan to the purchase
 * endpoint through the app's Retrofit service. While a request runs, the list is disabled and the
 * spinner is shown, so a second plan cannot be sent at the same time. The server's answer, or a
 * connection error, then goes into txtPlanMessage. Both callbacks switch to the UI thread before
 * they call setLoading and showMessage, the only helpers that touch the views.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.ServiceResult
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Lists the subscription plans; choosing one asks the purchase service and shows its answer.
 */
class NeoFlipChoosePlanActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_choose_plan)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val plans = resources.getStringArray(R.array.neoflip_plans)
        findViewById<ListView>(R.id.listPlans).apply {
            adapter = ArrayAdapter(this@NeoFlipChoosePlanActivity, android.R.layout.simple_list_item_1, plans)
            // The plan sent is the array's text at the tapped row, not an id.
            setOnItemClickListener { _, _, position, _ -> purchase(plans[position]) }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun purchase(plan: String) {
        setLoading(true)
        // An empty message hides the previous answer while the new request runs.
        showMessage("")

        // enqueue runs the call in the background, so the click handler returns at once.
        MavenFlipApp.getService(1, application).purchasePlan(getString(R.string.neoFlipUrlPlanPurchase), plan)
            .enqueue(object : Callback<ServiceResult> {
                override fun onResponse(response: Response<ServiceResult>?, retrofit: Retrofit?) {
                    runOnUiThread {
                        setLoading(false)
                        val result = response?.body()
                        // A non-empty message from the server is shown as it is. Otherwise
                        // isSuccess picks the text, and a null body counts as unpaid:
                        // {isSuccess=true, message=""} shows screens_plan_paid.
                        showMessage(
                            result?.message?.takeIf { it.isNotEmpty() }
                                ?: getString(
                                    if (result?.isSuccess == true) R.string.screens_plan_paid
                                    else R.string.screens_plan_unpaid
                                )
                        )
                    }
                }

                // Only a failed call lands here. An answer with isSuccess false goes through
                // onResponse instead.
                override fun onFailure(t: Throwable?) {
                    runOnUiThread {
                        setLoading(false)
                        showMessage(getString(R.string.screens_connection_error))
                    }
                }
            })
    }

    private fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progressPlan).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<ListView>(R.id.listPlans).isEnabled = !loading
    }

    private fun showMessage(message: String) {
        findViewById<TextView>(R.id.txtPlanMessage).apply {
            text = message
            visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
