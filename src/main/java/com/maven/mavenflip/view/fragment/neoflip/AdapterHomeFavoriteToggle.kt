/*
 * Toggles an issue's favorite state when called as a function with the tapped image and the issue.
 * It resolves the issue's cd and checks the repository for a favorite with that cd and edition. It
 * then deletes or inserts that favorite and swaps the icon to show the new state.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.maven.mavenflip.R
import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.model.Issue

internal class AdapterHomeFavoriteToggle(private val datasource: Repository, private val fragment: NeoFlipListEditionDownloadFragment) : Function2<ImageView, Issue, Unit> {
    override fun invoke(imgView: ImageView, issue: Issue) {
        // Without its own cd, the issue takes the one of its publication, or of the stored edition when idPublish is 0
        val cdShort = if(issue.cd.isNullOrEmpty()) {
            if(issue.idPublish == 0)
                datasource.getIssueByEd(issue.ed).cd
            else datasource.getPublish(issue.idPublish).cd
        } else issue.cd

        if(datasource.isFavorite(cdShort, issue.ed)) {
            datasource.deleteFavorite(cdShort, issue.ed, -1)
            // requireContext throws if the fragment is not attached, so this must run while the
            // fragment is shown.
            imgView.setImageDrawable(ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_neoflip_favorite_imagem))
        } else {
            datasource.insertFavorite(cdShort, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
            imgView.setImageDrawable(ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_neoflip_favorite_imagem_selected))
        }
    }
}
