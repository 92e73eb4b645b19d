package extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Closes this screen and every screen opened over it: pops the back stack of the fragment
 * manager that holds it back to before the screen's entry (named by its tag), or takes the screen
 * out when it has no entry. Nothing happens while it isn't added, or once the state was saved.
 */
fun Fragment.popTo() {
    if (!isAdded)
        return
    val manager = parentFragmentManager
    if (manager.isStateSaved)
        return
    val name = tag
    val hasEntry = name != null && (0 until manager.backStackEntryCount).any { manager.getBackStackEntryAt(it).name == name }
    if (hasEntry)
        manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    else
        manager.beginTransaction().remove(this).commit()
}
