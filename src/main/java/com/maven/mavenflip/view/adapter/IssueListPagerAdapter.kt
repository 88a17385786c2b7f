package com.maven.mavenflip.view.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.issueList.IssueListActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

/**
 * Tabs of IssueListActivity: one per stored publication, titled with its name, each a grid of that
 * publication's stored editions. Before any publication is stored there is a single tab for the
 * app's own cd, titled app_name, whose grid fills in when the catalogue update completes.
 */
class IssueListPagerAdapter(
    private val context: Context,
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val lstPublish: List<Publish> =
        (context.applicationContext as MavenFlipApp).datasourcereadonly.allPublish

    override fun getCount(): Int {
        return if (lstPublish.isEmpty()) 1 else lstPublish.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (lstPublish.isEmpty()) context.getString(R.string.app_name) else lstPublish[position].titulo
    }

    override fun getItem(position: Int): Fragment {
        val cd = if (lstPublish.isEmpty()) context.getString(R.string.cd) else lstPublish[position].cd
        return IssueListFragment().apply {
            arguments = Bundle().apply {
                putString("cd", cd)
            }
        }
    }

    /**
     * One tab: the editions of the publication in the "cd" argument, newest first. A cover opens
     * the edition (or the sign-in, for a paid edition without login); the star marks or unmarks it
     * as a favourite. Scrolling tells the activity to hide (up) or show (down) its tabs.
     */
    class IssueListFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return RecyclerView(requireContext()).apply {
                layoutManager = GridLayoutManager(requireContext(), if (DeviceUtil.isTablet(requireContext())) 5 else 3)
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (dy != 0) {
                            (activity as? IssueListActivity)?.onScroll(dy > 0)
                        }
                    }
                })
            }
        }

        /**
         * Read again at each start, so favourites changed in the reader show here.
         */
        override fun onStart() {
            super.onStart()
            EventBus.getDefault().register(this)
            load()
        }

        override fun onStop() {
            EventBus.getDefault().unregister(this)
            super.onStop()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: EventUpdatedCompleted?) {
            load()
        }

        private fun load() {
            val recycler = view as? RecyclerView ?: return
            val cd = arguments?.getString("cd") ?: return
            val app = requireActivity().application as MavenFlipApp
            val repository = app.datasource

            recycler.adapter = NeoFlipHomeAdapter(
                repository.getAllIssue(cd),
                repository.getFavorites(true),
                { issue ->
                    // The app's access rule: signed in, or a free edition.
                    if (app.isLogin || issue.acesso?.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)) {
                        startActivity(Intent(requireContext(), NeoFlipEditionActivity::class.java).apply {
                            putExtra("ed", issue.ed)
                        })
                    } else {
                        (activity as? MavenFlipBaseActivity)?.openLogin(true)
                    }
                },
                { imgView, issue ->
                    if (repository.isFavorite(cd, issue.ed)) {
                        repository.deleteFavorite(cd, issue.ed, -1)
                        imgView.setImageResource(R.drawable.ic_neoflip_favorite_imagem)
                    } else {
                        repository.insertFavorite(cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                        imgView.setImageResource(R.drawable.ic_neoflip_favorite_imagem_selected)
                    }
                },
                null
            )
        }
    }
}
