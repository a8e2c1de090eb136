/*
 * Pushes the given photo gallery fragment onto a FragmentPresenter under the tag photo_gallery.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

internal class NewsArticleOpenGalleryLambda(private val photoGalleryFragment: PhotoGalleryFragment) : Function1<FragmentPresenter, Unit> {
  override fun invoke(it: FragmentPresenter) {
    it.pushFragment(photoGalleryFragment, "photo_gallery")
  }
}
