/*
 * Checks that DAL gives the very same controller for a model whether it is asked with the model's
 * KClass or with a model instance. Thirty model classes are listed, and each instance is built
 * with that class's no-argument constructor. assertSame compares identity, so two equal but
 * separate controllers would fail. Here the imported models.Unit shadows kotlin.Unit throughout
 * this file.
 */
package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import com.dorsafen.goalswizard.wizard.database.models.Chart
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.LifeVision
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.database.models.Reminder
import com.dorsafen.goalswizard.wizard.database.models.SWFriend
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.database.models.TaskType
import com.dorsafen.goalswizard.wizard.database.models.Unit
import com.dorsafen.goalswizard.wizard.database.models.UnitType
import com.dorsafen.goalswizard.wizard.database.newlifechart.NewLifeChart
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.KClass

/**
 * A model's own save()/delete() find its controller by the instance, its companion (find, get,
 * manyOperations) by the class: both must give the same controller.
 */
@RunWith(RobolectricTestRunner::class)
class DALControllersTest {

    /**
     * The cast to KClass<DataModel> is unchecked: generics are erased, so it cannot fail at run
     * time, and the suppression silences the warning.
     */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun instanceAndClassLookUpTheSameController() {
        // The Wizard is started before DAL.getInstance() is read on the next line.
        TestWizard.start()
        val dal = DAL.getInstance()
        // The message is the class's simple name, so a failure names the model.
        // getDeclaredConstructor() throws NoSuchMethodException for a class without a no-argument
        // constructor, which also fails the test.
        listOf(
            Goal::class, GoalType::class, Chart::class, LifeVision::class, UnitType::class, Unit::class,
            TaskType::class, Task::class, SubTasks::class, TaskOccurrence::class, Diary::class, Note::class,
            NoteType::class, Tag::class, GoalProgress::class, QuestionAnswer::class, Settings::class,
            Collaborator::class, ShareObject::class, File::class, Reminder::class, GoalSettings::class,
            LimitedOffer::class, SortingInfo::class, SWList::class, SWListItem::class, EmotionsMeter::class,
            NewLifeChart::class, SWFriend::class, CalendarEvent::class
        ).map { it as KClass<DataModel> }.forEach { kClass ->
            assertSame(kClass.simpleName, dal.get(kClass), dal.get(kClass.java.getDeclaredConstructor().newInstance()))
        }
    }
}
