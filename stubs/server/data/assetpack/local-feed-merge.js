// Merges the chosen sections' feeds (an array of article arrays) into one: each article once,
// newest first.
function merge(feeds) {
  var seen = {};
  var articles = [];
  for (var i = 0; i < feeds.length; i++) {
    for (var j = 0; j < feeds[i].length; j++) {
      var article = feeds[i][j];
      if (!seen[article.id]) {
        seen[article.id] = true;
        articles.push(article);
      }
    }
  }
  articles.sort(function (a, b) { return a.date < b.date ? 1 : a.date > b.date ? -1 : 0; });
  return articles;
}
