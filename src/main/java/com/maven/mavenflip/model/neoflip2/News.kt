package com.maven.mavenflip.model.neoflip2

import kotlinx.serialization.Serializable

/** The cached form of a news article (NewsViewModel's news list cache). */
@Serializable
class News {
    var id: Int = 0
    var title: String? = null
    var imgCover: String? = null
    var text: String? = null
    var category: String? = null
}
