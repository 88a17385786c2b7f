/*
 * Shows a paged news list, limited to the "menuId" argument when one is given, and fetches the
 * next page whenever the scroll view reaches its bottom. loadData chooses between a fresh fetch
 * from NewsViewModel and its cache. setData builds the adapter from the first result and appends
 * every later one. The scroll view's tag serves as a load lock: the listener sets it to 1 and
 * setData sets it back to 0. Tapping an item saves the loaded items and the scroll position before
 * the detail opens.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListNewsAdapter
import com.maven.mavenflip.viewmodel.NewsViewModel
import com.maven.noticias.model.News

class NeoFlip2ListNewsFragment : Fragment() {

    private var recyclerNews: RecyclerView? = null
    private var nestedScroll: NestedScrollView? = null
    private var adapter: NeoFlip2ListNewsAdapter? = null
    private var progressBar: ViewGroup? = null
    private var txtTitle: TextView? = null
    /**
     * Pages start at 1 (or the "page" a restored list had), and each time the bottom is reached
     * the count advances by one.
     */
    private var page = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_list_news, container, false)

        recyclerNews = view.findViewById(R.id.recyclerNews)
        nestedScroll = view.findViewById(br.com.maven.santuario.R.id.nestedScroll)
        progressBar = view.findViewById(br.com.maven.santuario.R.id.progressBar)
        txtTitle = view.findViewById(br.com.maven.santuario.R.id.txtTitle)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerNews = null
        nestedScroll = null
        adapter = null
        progressBar = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        nestedScroll?.also { nestedScroll ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Paging is only wired on API 23 and above. The bottom is reached when scrollY
                // equals the content height minus the viewport height, so content of 3000 in a
                // 1000 viewport fires at scrollY 2000.
                nestedScroll.setOnScrollChangeListener(View.OnScrollChangeListener { view, _, scrollY, _, _ ->
                    val v = view as ViewGroup
                    // Load the next page once the bottom is reached and no load is pending
                    if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {
                        // Only setData stores the Int 0, so no page is requested before the first
                        // setData has run.
                        if (v.tag == 0) {
                            v.tag = 1
                            page++
                            loadData()
                            Log.d("", "LOADED $page")
                        }
                    }
                })
            }
        }

        val title = arguments?.getString("menuName")
        title?.also {
            txtTitle?.text = it
        }
        // The page is read before the first loadData, so a restored list goes on counting from the
        // page it had reached. A missing key gives 1.
        page = arguments?.getInt("page", 1) ?: 1

        setDarkMode()
        loadData()
    }

    fun setDarkMode() {
        view?.also {
            DarkModeUtil.setDarkMode(requireContext(), it as ViewGroup, emptyList())
        }
    }

    private fun loadData() {

        // Built through the factory on every call rather than taken from a ViewModelProvider
        // store.
        val newsViewModel = (ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).create(NewsViewModel::class.java)

        progressBar?.visibility = View.VISIBLE
        // A "clear" list fetches from the view model; a list restored after a detail first comes
        // from the cache, and its later pages from the view model. Each fetch clears the cache.
        if (adapter != null || arguments?.getBoolean("clear", false) == true) {
            newsViewModel.clearCache()
            // A value of -1 means there is no menuId argument, so the general list is fetched.
            // requireArguments throws if the fragment has no arguments.
            val menuId = requireArguments().getInt("menuId", -1)
            (if (menuId == -1)
                newsViewModel.getListNews(page)
            else
                newsViewModel.getListNews(menuId, page)
                )
                .observe(viewLifecycleOwner) {
                    // Every emission goes to setData, which appends it once the adapter exists.
                    setData(it)
                }
        } else {
            setData(newsViewModel.getCache())
        }
    }

    /**
     * A null list leaves the items unchanged but still reopens the load lock and hides the
     * progress bar.
     */
    private fun setData(listNews: List<News>?) {
        listNews?.also {
            if (adapter == null) {

                val newsViewModel =
                    (ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)).create(
                        NewsViewModel::class.java
                    )

                // The adapter gets a copy of the first list. Later pages grow the adapter's own
                // listNews, which is the list the click handler caches.
                adapter = NeoFlip2ListNewsAdapter(ArrayList(it)) { news ->
                    // CACHE
                    val list = adapter?.listNews
                    list?.also { newsViewModel.setCache(it) }

                    nestedScroll?.also { scroll -> newsViewModel.setListTop(scroll.scrollY) }

                    // OPEN NEWS
                    val newsDetailFragment = NeoFlip2NewsDetailFragment()
                    newsDetailFragment.arguments =
                        Bundle().also { bundle -> bundle.putSerializable("news", news)
                            // What back needs to show this list again: its title, category and page.
                            bundle.putBundle("list", Bundle(arguments ?: Bundle()).apply { putBoolean("clear", false); putInt("page", page) })
                        }
                    (requireActivity() as NeoFlip2MainActivity).showFragment(newsDetailFragment)
                }
                recyclerNews?.also { recycler ->
                    recycler.adapter = adapter
                    recycler.layoutManager = LinearLayoutManager(requireContext())

                    nestedScroll?.also { scroll ->
                        val scrollY = newsViewModel.getListTop()
                        // The saved top is applied in a post so that it runs after layout. A top
                        // of 0 scrolls nothing.
                        if (scrollY > 0)
                            scroll.post {
                                scroll.scrollY = scrollY
                            }
                    }
                }
            } else {
                // Later pages are appended, and the whole list is redrawn.
                adapter?.listNews?.addAll(listNews)
                adapter?.notifyDataSetChanged()
            }
        }
        // Reopens the load lock so the next time the bottom is reached, another page loads.
        nestedScroll?.tag = 0
        progressBar?.visibility = View.GONE
    }

}
