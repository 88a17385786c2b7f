/*
 * Shows one news item taken from the fragment arguments and, below it, a short list of other news
 * from the same category. onCreateView caches the child views in nullable fields, and
 * onDestroyView clears them again. onViewCreated applies dark mode and then calls loadData.
 * loadData fills the title, HTML summary and cover at once, shows the progress view, then observes
 * a category search. It puts at most four randomly chosen results into the recycler and hides the
 * progress view.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListNewsAdapter
import com.maven.mavenflip.viewmodel.NewsViewModel
import com.maven.noticias.model.News

class NeoFlip2NewsDetailFragment : Fragment() {
    /**
     * View references exist only between onCreateView and onDestroyView, so every use goes through
     * ?. or let and a cleared field is skipped.
     */
    private var txtTitle: TextView? = null
    private var txtText: TextView? = null
    private var imgCover: ImageView? = null
    private var recyclerMoreNews: RecyclerView? = null
    private var progress: ViewGroup? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_news_detail, container, false)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtText = view.findViewById(R.id.txtText)
        imgCover = view.findViewById(R.id.imgCover)
        recyclerMoreNews = view.findViewById(R.id.recyclerNews)
        progress = view.findViewById(R.id.progressBar)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, for example on the back stack, so the fields are
        // dropped here to stop it holding the destroyed hierarchy.
        this.txtTitle = null
        this.txtText = null
        this.imgCover = null
        this.recyclerMoreNews = null
        this.progress = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDarkMode()
        loadData()
    }

    fun setDarkMode() {
        // Does nothing when there is no view yet; the cast expects the layout root to be a
        // ViewGroup.
        if (view != null) {
            DarkModeUtil.setDarkMode(requireContext(), view as ViewGroup, listOf())
        }
    }

    private fun loadData() {
        // Throws if the fragment has no arguments or no "news" entry that is a News.
        val news = requireArguments().getSerializable("news") as News
        imgCover?.let {
            Glide.with(this@NeoFlip2NewsDetailFragment.requireContext()).load(news.thumb.pathThumb).into(it)
        }
        txtText?.text = HtmlCompat.fromHtml(news.summary, HtmlCompat.FROM_HTML_MODE_LEGACY)
        txtTitle?.text = news.title
        progress?.visibility = View.VISIBLE
        // create() builds a new NewsViewModel directly instead of taking one from a
        // ViewModelStore, so every loadData call gets its own instance.
        val newsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(NewsViewModel::class.java)
        val category = news.category
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, in line
        // with the cleared fields.
        newsViewModel.search(category).observe(this.viewLifecycleOwner) { listNews ->
            if (listNews != null) {
                val newsToShow = selectNews(listNews)
                val adapter = NeoFlip2ListNewsAdapter(ArrayList(newsToShow)) {
                    // Do nothing on click in neoflip
                }
                recyclerMoreNews?.let {
                    it.adapter = adapter
                    it.layoutManager = LinearLayoutManager(this.requireContext())
                }
            }
            // Also runs for a null result, so the progress view is hidden whether or not a list
            // arrived.
            progress?.let { it.visibility = View.GONE }
        }
    }

    /**
     * Lists of four or fewer are returned unchanged. Longer lists are replaced by four distinct
     * entries picked at random.
     */
    private fun selectNews(everyNews: List<News>): List<News> {
        var news = everyNews
        // For ten items, shuffled() gives a new list in random order and take(4) keeps its first
        // four. A list of four or fewer comes back as the same object.
        if (news.size > 4) {
            news = news.shuffled().take(4)
        }
        return news
    }
}
