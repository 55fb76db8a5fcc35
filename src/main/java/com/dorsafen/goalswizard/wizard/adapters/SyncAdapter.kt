package com.dorsafen.goalswizard.wizard.adapters

/**
 * Carries the sync kind of each model; the adapters that turn objects to and from the server's
 * JSON come with the backend.
 */
abstract class SyncAdapter {

    enum class Type {
        Goal,
        GoalType,
        LifeChart,
        LifeVision,
        Units,
        TaskType,
        Task,
        SubTasks,
        TaskOccurrence,
        Diary,
        Note,
        NoteType,
        Tag,
        SortingInfo,
        GoalProgress,
        Question,
        Settings,
        Collaborator,
        ShareObject,
        File,
        GoalSettings,
        List,
        ListItem,
        EmotionsMeter,
        NewLifeChart
    }
}
