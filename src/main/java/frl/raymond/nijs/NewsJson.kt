package frl.raymond.nijs

/** Parsing of News API response bodies, kept apart from [NewsApi]. */
object NewsJson {
    fun folders(body: String): List<Folder> = json.decodeFromString<FoldersResponse>(body).folders

    fun feeds(body: String): FeedsResponse = json.decodeFromString(body)

    fun items(body: String): List<Item> = json.decodeFromString<ItemsResponse>(body).items
}
