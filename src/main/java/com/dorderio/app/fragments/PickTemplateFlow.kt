package com.dorderio.app.fragments

/**
 * Why the template screens are open ("argPickTemplateFlowType"): to create a design, to add a page
 * to one or to change a page's template, from the design screens or from inside the editor.
 */
enum class PickTemplateFlow {
    CREATE,
    ADD_PAGE,
    CHANGE_TEMPLATE,
    EDITOR_ADD_PAGE,
    EDITOR_CHANGE_TEMPLATE
}
