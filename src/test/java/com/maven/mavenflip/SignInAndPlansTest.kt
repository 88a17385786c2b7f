/*
 * Checks the CPF sign-in screen and the plan chooser against the server's answers. The sign-in
 * test first checks the empty-field message. It then checks that a refused CPF shows the server's
 * reason, saves no login details and keeps the screen open. The plan test picks the third plan,
 * then checks the unpaid message and that the app stays signed out.
 */
package com.maven.mavenflip

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.maven.mavenflip.view.activity.neoflip.NeoFlipChoosePlanActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The CPF sign-in, refused by the sign-in stand-in, and the plans, answered unpaid by the billing stand-in. */
class SignInAndPlansTest : AppTest() {

    @Test
    fun cpfSignInRefusesAnEmptyCpfAndShowsTheServersRefusal() {
        val activity = launch(NeoFlipLoginCpfActivity::class.java) { putExtra("ed", "REVISTA-2026-03") }
        val message = activity.findViewById<TextView>(R.id.txtLoginMessage)

        // With the field empty, the message is checked at once, with no wait.
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals("Informe o CPF.", message.text.toString())
        assertEquals(View.VISIBLE, message.visibility)

        // Even a club member's CPF is refused by the stand-in.
        activity.findViewById<EditText>(R.id.txtCpf).setText("123.456.789-09")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        // The refusal arrives asynchronously, so the test waits for its opening words before
        // comparing the full text.
        waitUntil { message.text.startsWith("Não foi possível entrar") }
        assertEquals("Não foi possível entrar: CPF sem assinatura ativa.", message.text.toString())
        // After the refusal the LOGIN, USER and EMAIL config values are unchanged, and no further
        // screen is started.
        assertEquals(listOf("", "", ""), listOf("LOGIN", "USER", "EMAIL").map { app.datasource.getConfig(it) })
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun choosingAPlanShowsTheBillingsUnpaidAnswer() {
        val activity = launch(NeoFlipChoosePlanActivity::class.java)
        val plans = activity.findViewById<ListView>(R.id.listPlans)
        assertEquals("Anual - R$ 179,90", plans.adapter.getItem(2))
        // Position 2 is the annual plan checked above; performItemClick with no view still calls
        // the list's item listener.
        plans.performItemClick(null, 2, 2)
        val message = activity.findViewById<TextView>(R.id.txtPlanMessage)
        // The billing answer arrives later, so the test waits until the label is visible and has
        // text.
        waitUntil { message.visibility == View.VISIBLE && message.text.isNotEmpty() }
        assertEquals("Pagamento não confirmado para o plano Anual - R$ 179,90.", message.text.toString())
        assertFalse(app.isLogin)
    }
}
