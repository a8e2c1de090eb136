/*
 * Opens a section front by resolving the parsed link against sectionBaseUrl and pushing a
 * NewsSectionFragment, tagged "DynamicSectionFront", through the last library fragment presenter.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

public class NewsSectionOpener(private val sectionBaseUrl: String) {
  public fun openSection(
      id: UniversalLinkParserResult.SectionFrontUrl
  ) {
    Provider.libraryFragmentPresenter.last {
      it.pushFragment(
          (NewsSectionFragment.newInstance(id.urlWithBase(sectionBaseUrl))),
          "DynamicSectionFront"
      )
    }
  }
}
