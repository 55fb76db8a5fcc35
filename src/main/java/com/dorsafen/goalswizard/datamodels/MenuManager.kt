package com.dorsafen.goalswizard.datamodels

import android.app.Application
import android.content.Context
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import org.xmlpull.v1.XmlPullParser

/**
 * The display options of one screen, read from a menu resource: a top-level item holding a submenu
 * is a section (its group's checkableBehavior "single" or "all" tells how its options are chosen,
 * android:checked the default choice), a plain top-level item is a button. The user's choices are
 * kept across launches.
 *
 * menuLiveData holds the rows as the display-options dialog shows them: each section followed by
 * its options, and the buttons, in the order of the resource.
 */
class MenuManager(private val app: Application, private val menuRes: Int) {
    val menuLiveData = MutableLiveData<List<MenuItem>>()

    private val preferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val menuName = app.resources.getResourceEntryName(menuRes)
    private var rows: List<MenuItem> = listOf()
    private val addedItems = mutableMapOf<Int, Pair<List<MenuItem>, Boolean>>()
    private var itemDidClick: ((MenuItem) -> Unit)? = null

    init {
        reloadData()
    }

    /**
     * Rebuilds the rows from the resource and the saved choices, with the options added through
     * addItemsToSection, and publishes them.
     */
    fun reloadData() {
        rows = readMenu()
        addedItems.forEach { (sectionId, added) -> putItems(sectionId, added.first, added.second) }
        publish()
    }

    /**
     * Sets the options of a section built from data (tags, categories): they replace the ones given
     * before. An option without a saved choice starts selected when isSelected is true, and a new
     * one always does.
     */
    fun addItemsToSection(sectionId: Int, items: List<MenuItem>, isSelected: Boolean = true) {
        addedItems[sectionId] = Pair(items, isSelected)
        putItems(sectionId, items, isSelected)
        publish()
    }

    /**
     * Called after each click handled by itemClick, with the option clicked; the handler may change
     * other options, which are saved with it.
     */
    fun setItemDidClick(listener: (MenuItem) -> Unit) {
        itemDidClick = listener
    }

    /**
     * A click on an option: in a single-choice section it becomes the choice, in a multiple-choice
     * section it is switched on or off. The choices are saved and published.
     */
    fun itemClick(menuItem: MenuItem) {
        val item = findItem(menuItem) ?: menuItem
        item.parentMenuItem?.let { section ->
            if (section.selectionType == MenuItemSelectionType.Single) {
                section.items.forEach { it.isSelected = it === item }
            } else {
                item.isSelected = !item.isSelected
            }
        }
        itemDidClick?.invoke(item)
        rows.forEach { if (it.selectionType != null) saveCurrentState(it) }
        publish()
    }

    /**
     * The list was reordered by hand: the caller has selected the custom order in the option's
     * section, which is saved and published.
     */
    fun dragItem(menuItem: MenuItem) {
        (findItem(menuItem) ?: menuItem).parentMenuItem?.let { saveCurrentState(it) }
        publish()
    }

    /**
     * Saves the choices of a section as they are now.
     */
    fun saveCurrentState(section: MenuItem) {
        preferences.edit().apply {
            section.items.forEach { putBoolean(key(section.identifier, it.identifier), it.isSelected) }
        }.apply()
    }

    private fun findItem(menuItem: MenuItem): MenuItem? {
        val section = rows.firstOrNull { it.id == menuItem.parentMenuItem?.id } ?: return null
        return section.items.firstOrNull { it.id == menuItem.id }
    }

    private fun putItems(sectionId: Int, items: List<MenuItem>, isSelected: Boolean) {
        val section = rows.firstOrNull { it.id == sectionId.toLong() } ?: return
        section.items.clear()
        items.forEach {
            val key = key(section.identifier, it.identifier)
            section.items.add(
                MenuItem(
                    id = it.id,
                    identifier = it.identifier,
                    title = it.title,
                    isSelected = if (it.isNewItem) true else preferences.getBoolean(key, isSelected),
                    isNewItem = it.isNewItem,
                    leftDrawable = it.leftDrawable,
                    parentMenuItem = section
                )
            )
        }
    }

    private fun publish() {
        val list = mutableListOf<MenuItem>()
        rows.forEach {
            list.add(it)
            list.addAll(it.items)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            menuLiveData.value = list
        } else {
            menuLiveData.postValue(list)
        }
    }

    private fun key(sectionIdentifier: String, itemIdentifier: String) =
        "$menuName.$sectionIdentifier.$itemIdentifier"

    private class Entry(val id: Int, val title: String, val checked: Boolean) {
        var isSection = false
        var selectionType: MenuItemSelectionType? = null
        val children = mutableListOf<Entry>()
    }

    private fun readMenu(): List<MenuItem> {
        val entries = mutableListOf<Entry>()
        val parser = app.resources.getXml(menuRes)
        var depth = 0
        var top: Entry? = null
        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "menu" -> {
                            depth++
                            if (depth == 2) top?.isSection = true
                        }
                        "group" -> if (depth == 2) {
                            when (parser.read(android.R.attr.checkableBehavior) { it.getInt(0, 0) }) {
                                CHECKABLE_ALL -> top?.selectionType = MenuItemSelectionType.Multi
                                CHECKABLE_SINGLE -> top?.selectionType = MenuItemSelectionType.Single
                            }
                        }
                        "item" -> {
                            val entry = Entry(
                                parser.read(android.R.attr.id) { it.getResourceId(0, 0) },
                                parser.read(android.R.attr.title) { it.getText(0)?.toString() ?: "" },
                                parser.read(android.R.attr.checked) { it.getBoolean(0, false) }
                            )
                            if (depth == 1) {
                                entries.add(entry)
                                top = entry
                            } else if (depth == 2) {
                                top?.children?.add(entry)
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && parser.name == "menu") {
                    depth--
                }
                event = parser.next()
            }
        } finally {
            parser.close()
        }

        return entries.map { entry ->
            val identifier = entryName(entry.id)
            if (!entry.isSection) {
                MenuItem(id = entry.id.toLong(), identifier = identifier, title = entry.title)
            } else {
                val section = MenuItem(
                    id = entry.id.toLong(),
                    identifier = identifier,
                    title = entry.title,
                    selectionType = entry.selectionType ?: MenuItemSelectionType.Multi
                )
                entry.children.forEach { child ->
                    val childIdentifier = entryName(child.id)
                    section.items.add(
                        MenuItem(
                            id = child.id.toLong(),
                            identifier = childIdentifier,
                            title = child.title,
                            isSelected = preferences.getBoolean(key(identifier, childIdentifier), child.checked),
                            parentMenuItem = section
                        )
                    )
                }
                section
            }
        }
    }

    // An item without android:id has no name to be saved under.
    private fun entryName(id: Int): String = if (id != 0) app.resources.getResourceEntryName(id) else ""

    private fun <T> XmlResourceParser.read(attr: Int, get: (TypedArray) -> T): T {
        val array = app.obtainStyledAttributes(this, intArrayOf(attr))
        try {
            return get(array)
        } finally {
            array.recycle()
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "display_options"
        // Values of android:checkableBehavior
        private const val CHECKABLE_ALL = 1
        private const val CHECKABLE_SINGLE = 2
    }
}
