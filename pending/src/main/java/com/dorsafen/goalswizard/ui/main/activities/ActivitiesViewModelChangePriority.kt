// ActivitiesViewModel.changePriority, taken out of ActivitiesViewModel.kt as it was: it works through a notification /
// event system that no class of this source version has (a Notification model with checkOnEvent and
// checkOnEventStartDate, Task.applyNotifications, saveFields with field keys such as Task.priorityLevel,
// eventNotificationLiveData, parentTaskNotificationLiveData, SubTasks.activity, Task.parentTask,
// ApplicationUtil.isImportance). Its one caller, OtherRoutinesFragment, waits in pending/ too. Outside the build.

    fun changePriority(value: Any, newPriority: PriorityType) = GlobalScope.launch {
        when(value){
            is Task -> {
                value.apply {
                    priorityLevel = newPriority
                    // The event-check flag follows the importance of the new priority. Only the
                    // priority and flag fields are saved.
                    checkOnEvent = ApplicationUtil.isImportance(newPriority)
                    applyNotifications(navigate = this@ActivitiesViewModel::navigate)
                }.saveFields(Task.priorityLevel,
                             Task.checkOnEvent).run {
                    (value.eventNotificationLiveData ?: flowOf<MutableMap<String?, MutableMap<String, out Notification?>?>?>()).take(
                        1
                    ).collect {
                        // Each notification gets the same flag, and its check date is recomputed
                        // from that notification.
                        it?.asIterable()?.forEach { notifications ->
                            (notifications.value ?:return@forEach).asIterable().forEach { notification ->
                                notification.value?.apply {
                                    checkOnEvent = ApplicationUtil.isImportance(newPriority)
                                    checkOnEventStartDate = Notification.getNotificationDateForEvent(notification.value ?: return@forEach)
                                }?.saveFields(Notification.checkOnEvent,
                                              Notification.checkOnEventStartDate)
                            }
                        }
                    }
                }
            }
            is SubTasks -> {
                val job = value.apply {
                    priorityLevel = newPriority
                }.saveFields(SubTasks.priorityLevel)
                // first() suspends until the subtask's activity emits. If it emits null, the job
                // ends after the priority save has already been issued.
                val mainTask = (value.activity.first() ?: return@launch).let {
                    it as? Task
                }
                val parentTask = mainTask?.parentTask
                val mainParentTask = parentTask?.parentTask

                mainTask?.apply {
                    // The task and up to two ancestors get the flag from the new priority.
                    checkOnEvent = ApplicationUtil.isImportance(newPriority)
                }?.saveFields(Task.checkOnEvent)
                parentTask?.apply {
                    checkOnEvent = ApplicationUtil.isImportance(newPriority)
                }?.saveFields(Task.checkOnEvent)
                mainParentTask?.apply {
                    checkOnEvent = ApplicationUtil.isImportance(newPriority)
                }?.saveFields(Task.checkOnEvent)

                job.run {
                    val notifications = mutableMapOf<String?, MutableMap<String, Notification>>()

                    mainTask?.apply {
                        // The main task reads event notifications; the parents read parent-task
                        // notifications. Main task entries keep their own keys; parent entries are
                        // keyed by each task's objectId.
                        eventNotificationLiveData?.take(1)?.collect {
                            it?.forEach { notification ->
                                notifications[notification.key] = notification.value
                                        ?: return@forEach
                            }
                        }
                    }
                    parentTask?.apply {
                        parentTaskNotificationLiveData?.take(1)?.collect {
                            it?.forEach { notification ->
                                notifications[objectId] = notification.value
                                        ?: return@forEach
                            }
                        }
                    }
                    mainParentTask?.apply {
                        parentTaskNotificationLiveData?.take(1)?.collect {
                            it?.forEach { notification ->
                                notifications[objectId] = notification.value
                                        ?: return@forEach
                            }
                        }
                    }
                    // Collected notifications get the flag from the new priority and a recomputed
                    // check date.
                    notifications.asIterable().forEach { notification ->
                        notification.value.asIterable().forEach { morningNotification ->
                            morningNotification.value.apply {
                                checkOnEvent = ApplicationUtil.isImportance(newPriority)
                                checkOnEventStartDate = Notification.getNotificationDateForEvent(morningNotification.value)
                            }.saveFields(Notification.checkOnEvent,
                                         Notification.checkOnEventStartDate)
                        }
                    }
                }
            }
        }
    }
