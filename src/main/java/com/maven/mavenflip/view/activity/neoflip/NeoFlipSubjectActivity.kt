/*
 * Shows the subjects of one issue, taken from the serializable "issue" extra, inside a white
 * action bar with a custom toolbar. onCreate sets up the bar, wires the toolbar's listeners and
 * only then loads the subject list into fragmentContent. Back, from the system or from imgBack,
 * first returns from a single-subject fragment to a fresh list and only otherwise uses the
 * dispatcher's other handling. The size offset sizePlus is kept here, so it carries over between
 * fragments, and is pushed into whichever fragment sits first in the fragment manager.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectListFragment
import java.util.Date

class NeoFlipSubjectActivity : AppCompatActivity() {
    /**
     * Extra text size handed to the fragments. It moves in steps of 2 and stays within
     * 0..maxSizePlus, so its only values are 0, 2, 4 and 6.
     */
    var sizePlus: Int = 0
    private val maxSizePlus: Int = 6
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_subject)

        val actionBar: ActionBar? = supportActionBar
        actionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.view_neoflip_subject_toolbar)
            setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        this@NeoFlipSubjectActivity,
                        android.R.color.white
                    )
                )
            )
        }
        // Must run after setCustomView, because the toolbar views it looks up come from that
        // layout. The intent must carry an "issue" extra here, since the !! throws when extras are
        // null.
        setListeners()
        // false because the first list shown is not a return from a single subject.
        setContainerDefault(false)
    }


    private fun setContainerDefault(fromDetail: Boolean) {
        // Builds the list fragment's arguments from the issue's date. With no extras the method
        // returns, and fragmentContent is left as it was. The "fromDetail" key is written only
        // when the flag is true.
        val data = intent.extras?.run {
            val issue = getSerializable("issue") as Issue
            Bundle().apply {
                putLong("date", issue.data)
                if (fromDetail) {
                    putBoolean("fromDetail", true)
                }

            }
        } ?: return
        val fragmentFlip = NeoFlipSubjectListFragment()
        fragmentFlip.arguments = data
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.fragmentContent,
                fragmentFlip,
            )
            commit()
        }


    }

    /**
     * Swaps fragmentContent without addToBackStack, so back stays with checkBack rather than
     * popping fragment transactions.
     */
    fun setContainer(fragment: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.fragmentContent,
                fragment
            )
            commit()
        }
    }


    private fun checkBack() {
        // Treats the first fragment in the manager as the visible content.
        if (supportFragmentManager.fragments[0] is NeoFlipSubjectFragment) {
            setContainerDefault(true)
        } else {
            // From imgBack the callback is still enabled, so this dispatches into
            // handleOnBackPressed. That disables the callback and runs checkBack again, and the
            // nested call then reaches the dispatcher's other handling.
            onBackPressed()

        }
    }

    private fun setListeners() {
        val issue = intent.extras!!
            .run { getSerializable("issue") as Issue }
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabling first keeps onBackPressed inside checkBack from dispatching back into
                // this callback; it is enabled again for the next back.
                isEnabled = false
                checkBack()
                isEnabled = true
            }
        })
        findViewById<ImageView>(R.id.imgBack)?.setOnClickListener {
            checkBack()
        }
        findViewById<TextView>(R.id.txtTitle)?.apply {
            // issue.data is read as epoch milliseconds. The same value goes to the list as its
            // "date" argument.
            text = DateUtil.formatFullDate(Date(issue.data))
            // The full date is fitted to the title's one line, as the reader's toolbar does.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, 16, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        findViewById<TextView>(R.id.txtStatus)?.apply {
            text = getString(R.string.app_name)
        }
        findViewById<ImageView>(R.id.imgFavorite)?.also { imgFavorite ->
            val ds = (application as MavenFlipApp).datasourcereadonly
            // Favorites are keyed by the publication's cd together with the issue's ed.
            val publish = ds.getPublish(issue.idPublish)
            val isFavorite = ds.isFavorite(publish.cd, issue.ed)
            imgFavorite.setImageDrawable(
                ContextCompat.getDrawable(
                    this@NeoFlipSubjectActivity,
                    if (!isFavorite) {
                        R.drawable.ic_neoflip_star
                    } else {
                        R.drawable.ic_neoflip_favorite_selected
                    }
                )
            )
            imgFavorite.setOnClickListener {
                // The stored state is read again on each tap instead of using isFavorite from
                // setup. Repeated taps therefore keep toggling correctly.
                if (ds.isFavorite(publish.cd, issue.ed)) {
                    ds.deleteFavorite(publish.cd, issue.ed)
                    imgFavorite.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@NeoFlipSubjectActivity,
                            R.drawable.ic_neoflip_star
                        )
                    )
                } else {
                    ds.insertFavorite(
                        publish.cd,
                        issue.ed,
                        -1,
                        issue.capaedicao,
                        issue.data,
                        issue.titulo
                    )
                    imgFavorite.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@NeoFlipSubjectActivity,
                            R.drawable.ic_neoflip_favorite_selected
                        )
                    )
                }
            }
        }
        findViewById<ImageView>(R.id.imgShare)?.apply {
            setOnClickListener {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                // The shared text is the otherMsg string, a space, then the issue's share link.
                val shareBody = (this@NeoFlipSubjectActivity.resources.getString(R.string.otherMsg)) + " " + issue.linkshare
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, "Share using generico"))


            }
        }
        findViewById<ImageView>(R.id.imgEdition)?.apply {
            setOnClickListener {
                Intent(this@NeoFlipSubjectActivity, NeoFlipEditionActivity::class.java).apply {
                    val bundle = Bundle()
                    bundle.putString("ed", issue.ed)
                    putExtras(bundle)
                    // If an edition screen already exists in the task, it is brought forward and
                    // no second one is created.
                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(this)

                }
            }
        }
        findViewById<ImageView>(R.id.imgLessSize)?.apply {
            setOnClickListener {
                // At 0 the tap does nothing; for example, 4 becomes 2.
                if (sizePlus > 0) {
                    sizePlus -= 2
                    // Any fragment that is not a single subject is cast as the list fragment.
                    val fragment = supportFragmentManager.fragments[0]
                    if (fragment is NeoFlipSubjectFragment) {
                        fragment.changeSize(sizePlus)
                    } else {
                        (fragment as NeoFlipSubjectListFragment).changeSize(sizePlus)
                    }

                }
            }
        }
        findViewById<ImageView>(R.id.imgMoreSize)?.apply {
            setOnClickListener {
                val fragment = supportFragmentManager.fragments[0]
                // For example, 4 becomes 6. A further tap at 6 does nothing, because 6 is not less
                // than maxSizePlus.
                if (sizePlus < maxSizePlus) {
                    sizePlus += 2
                    if (fragment is NeoFlipSubjectFragment) {
                        fragment.changeSize(sizePlus)
                    } else {
                        (fragment as NeoFlipSubjectListFragment).changeSize(sizePlus)
                    }
                }
            }
        }

    }


}
