/*
 * Turns a user's goal into AI-generated SMART goal variants or a milestone plan, and keeps a
 * monthly count of generations in PrefManager. Each generate method builds a prompt that asks for
 * a JSON array, sends it through ChatRepository.sendPrompt, pulls the array out of the first
 * choice's message with convertToArray, and maps it into Goal and Task objects. Results go to two
 * registered callbacks, and the data callback always runs before the state callback on every path.
 * The counters, the plan limit and the set of goal ids that already have a plan all live in
 * PrefManager.
 */
package com.dorsafen.goalswizard.GPT

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorsafen.goalswizard.extensions.addYears
import com.dorsafen.goalswizard.extensions.month
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Date

/**
 * Callers register callbacks first and then call a generate method. A callback that is not set is
 * simply skipped through the safe call.
 */
class GPTViewModel(app: Application) : AndroidViewModel(app) {
    internal val chatRepo = ChatRepository()
    /**
     * Only the last registered callback is kept, because each setter replaces the previous lambda.
     */
    private var onGPTState: ((GPTResponse) -> Unit)? = null
    private var onGPTDataSmartGoalGPTResponse: ((List<Goal>) -> Unit)? = null
    private var onGPTDataActionPlanGPTResponse: ((List<Goal>) -> Unit)? = null

    fun setOnGPTState(callback: (GPTResponse) -> Unit) { onGPTState = callback }
    fun setOnGPTDataSmartGoalGPTResponse(callback: (List<Goal>) -> Unit) { onGPTDataSmartGoalGPTResponse = callback }
    fun setOnGPTDataActionPlanGPTResponse(callback: (List<Goal>) -> Unit) { onGPTDataActionPlanGPTResponse = callback }

    /**
     * Builds the result inside viewModelScope, so the request is tied to this ViewModel's
     * lifetime. A model reply only counts as a success when at least one titled item is parsed.
     */
    fun generateSMARTGoalsUsing(name: String) {
        viewModelScope.launch {
            // This date is written into the prompt as the starting point for the model's target
            // dates, using the same "MMM d, yyyy" pattern that the prompt asks for in titles.
            val currentStartDate = toStringFormat(Date(), "MMM d, yyyy")
            val oneYearLaterEndDate = toStringFormat(Date().addYears(1), "MMM d, yyyy")
            // The JSON keys named here (title, target_date, target_value, unit) are exactly the
            // keys read in the parsing below, so renaming one means changing both places.
            val goal = """
                     Act as a Goal Setting expert.
                     
                     Convert this goal into SMART (Specific, Measurable, Achievable, Relevant, Time-bound) goal: $name
                     
                     - Generate 5 different variations of the SMART goal.
                     - Each variation should have a different target date and/or target value (if measurable).
                     - Include the Target Date and Target Value in the title (if applicable).
                     - Within the Title, format the Target Date as "MMM d, yyyy".
                     - Use "MM/dd/yyyy" format for the `target_date` field.
                     - If the goal is not measurable, leave `target_value` empty.
                     - If measurable, `target_value` must be numeric and is typically achieved over time.
                     - Define `unit` based on the type of goal:
                        - Use "$" for financial goals.  
                        - Use "kg", "lbs" for weight-related goals.  
                        - Use "hours" for time-related goals.  
                        - Use a custom label (e.g., "clients", "products") if applicable. 
                     - The starting date is $currentStartDate).
                     
                     The response must be in JSON format, structured as follows:
                     
                     [
                        {
                            "title": "",
                            "target_date": "",
                            "target_value": "",
                            "unit": ""
                        }
                     ]
                     """

            // A missing or empty choice list is reported as Error, a non-Success response as
            // Failure, and a reply that parses to nothing as Empty.
            chatRepo.sendPrompt(prompt = goal) { gptResponse, gptGoals ->
                if(gptResponse == GPTResponse.Success) {
                    if(gptGoals.isNullOrEmpty()) {
                        onGPTDataSmartGoalGPTResponse?.invoke(emptyList())
                        onGPTState?.invoke(GPTResponse.Error)
                    }
                    else {
                        // process results
                        var charpterContent = ""
                        // Only the first choice is read, and any other choices are ignored.
                        val firstGoal = gptGoals.first()
                        val finishReason = firstGoal.finish_reason
                        val message = firstGoal.message
                        charpterContent = message.content

                        // This is null when no bracketed array is found or Gson rejects it, and
                        // the null case is treated the same as an empty array.
                        var arr = convertToArray(charpterContent)
                        val tempSmartGoals = mutableListOf<Goal>()
                        var isParsedSuccessfully = true

                        // For any finish reason other than "stop", for example a reply cut off at
                        // the token limit, nothing is parsed. The flag stays true but the list
                        // stays empty, so the result is reported as Empty.
                        if(finishReason == "stop") {
                            if (arr.isNullOrEmpty()) {
                                isParsedSuccessfully = false
                            }
                            else {
                                // Each item is parsed on its own, so one malformed entry is
                                // skipped without dropping the others.
                                arr.forEach { obj ->
                                    try {
                                        // An item without a string title is skipped entirely.
                                        val title = obj["title"] as? String
                                        title?.let {
                                            val goalElement = Goal(name = "").apply { this.name = it }
                                            val targetDate = obj["target_date"] as? String
                                            targetDate?.let {
                                                // The date is stored only when toDate accepts the
                                                // string, so an unparsable date leaves achieveDate
                                                // unchanged.
                                                if((targetDate.toDate()) != null) {
                                                    goalElement.achieveDate = targetDate.toDate()
                                                }
                                            }
                                            // Gson turns a bare JSON number into a Double, so the
                                            // String cast yields null for it and the target is
                                            // left untouched. Only a quoted value is read here.
                                            val targetValue = obj["target_value"] as? String
                                            // A quoted "10" gives 10.0, while "" or "ten" gives
                                            // 0.0. Because the let below runs whenever the string
                                            // exists, a non-numeric string sets the target to 0.0.
                                            val numericTargetValue = targetValue?.toDoubleOrNull() ?: 0.0
                                            targetValue?.let {
                                                goalElement.quantitativeTarget = numericTargetValue
                                            }

                                            val unitString = obj["unit"] as? String
                                            unitString?.let {
                                                // This depends on the target being set just above. A
                                                // unit is kept only for a non-zero target, so an
                                                // unmeasurable goal gets no unit.
                                                if(goalElement.quantitativeTarget != 0.0) {
                                                    goalElement.unitString = unitString
                                                }
                                            }
                                            tempSmartGoals.add(goalElement)
                                        }
                                    } catch (e: Exception) {
                                        // The error is only printed, and the loop moves on to the
                                        // next item.
                                        println(e.message)
                                    }
                                }
                            }
                        }

                        if(isParsedSuccessfully && tempSmartGoals.isNotEmpty()) {
                            // Only a successful batch with at least one goal counts toward this
                            // month's limit.
                            incrementNumberOfGenerationsThisMonth()
                            onGPTDataSmartGoalGPTResponse?.invoke(tempSmartGoals)
                            onGPTState?.invoke(GPTResponse.Success)
                        }
                        else {
                            onGPTDataSmartGoalGPTResponse?.invoke(emptyList())
                            onGPTState?.invoke(GPTResponse.Empty)
                        }
                    }
                }
                else {
                    onGPTDataSmartGoalGPTResponse?.invoke(emptyList())
                    onGPTState?.invoke(GPTResponse.Failure)
                }
            }
        }
    }

    /**
     * Unlike the SMART method, this one calls sendPrompt directly rather than launching in
     * viewModelScope. A non-"stop" finish or a reply with no usable milestone is reported here as
     * Error, not Empty.
     */
    fun generateGoalPlanForGoal(goal: Goal) {
        // The keys milestone_name, description, activities and routines, each with name and
        // description entries, must match the parsing below.
        val msg = """
                     Act as a Goal Setting expert.
                     
                     You need to create a comprehensive, structured, and actionable milestone plan for the goal I provide. Ensure that each milestone follows the SMART criteria (Specific, Measurable, Achievable, Relevant, Time-bound) and builds progressively toward the goal.
                     
                     The response must be in JSON format, structured as follows:
                     
                     [
                        {
                            "milestone_name": "",
                            "description": "",
                            "activities": [
                                { "name": "", "description": "" }
                            ],
                            "routines": [
                                { "name": "", "description": "" }
                            ]
                        }
                     ]
                     
                     Requirements for the Output:
                     - Provide 5-7 key milestones that logically build toward the goal.
                     - Each milestone should focus on one major phase of achieving the goal.
                     - Each milestone must include:
                        - 4-6 activities that cover different aspects (e.g., research, execution, feedback, scaling).
                        - 1-3 routines that reinforce daily/weekly habits for long-term success.
                     - Activities should have specific deliverables (e.g., "Create a business model draft" instead of "Plan the business model").
                     - Routines should be long-term habits (e.g., "Review progress weekly" rather than one-time tasks).  
                     - Ensure that each milestone, activity, and routine has a short, clear name and a one-sentence description.
                     
                     Here is the goal: ${goal.name}
                     """

        // A temperature of 0.8 is passed for this request only. The SMART request relies on the
        // repository's default.
        chatRepo.sendPrompt(prompt = msg, temperatureParam = 0.8) { gptResponse, gptGoalPlanData ->
            if (gptResponse == GPTResponse.Success) {
                if (gptGoalPlanData.isNullOrEmpty()) {
                    onGPTDataActionPlanGPTResponse?.invoke(emptyList())
                    onGPTState?.invoke(GPTResponse.Error)
                } else {
                    // process results
                    var charpterContent = ""
                    // Only the first choice's message is parsed, as in generateSMARTGoalsUsing.
                    val firstGoal = gptGoalPlanData.first()
                    val finishReason = firstGoal.finish_reason
                    val message = firstGoal.message
                    charpterContent = message.content

                    val resultsArrayOfMaps = convertToArray(charpterContent)
                    var isParsedSuccessfully = true

                    if (finishReason == "stop") {
                        if (resultsArrayOfMaps.isNullOrEmpty()) {
                            isParsedSuccessfully = false
                        } else {
                            val resultMilestones = arrayListOf<Goal>()

                            // A milestone is kept only if all four fields have the expected types.
                            // If any one is missing or has the wrong type, the whole milestone is
                            // dropped silently.
                            resultsArrayOfMaps.forEach { obj ->
                                val milestoneName = obj["milestone_name"]
                                val description = obj["description"]
                                val activitiesArr = obj["activities"]
                                val routinesArr = obj["routines"]
                                // A JSON array parsed by Gson into an untyped map arrives as an
                                // ArrayList, which is why that type is checked here.
                                if (milestoneName is String && description is String && activitiesArr is ArrayList<*> && routinesArr is ArrayList<*>) {
                                    val milestone = Goal(name = milestoneName).apply {
                                        this.note = description
                                    }
                                    // Activities and routines share one list, with activities
                                    // first. Routines are told apart only by isRecurring = true.
                                    val milestoneActivitiesAndRoutines = mutableListOf<Task>()
                                    // Entries that are not JSON objects are skipped. A missing
                                    // name or description leaves the Task field null rather than
                                    // rejecting the entry.
                                    activitiesArr.forEach { activity ->
                                        if (activity is Map<*, *>) {
                                            val nameOfActivity = activity["name"] as? String
                                            val descriptionOfActivity = activity["description"] as? String
                                            val activity = Task().apply {
                                                this.name = nameOfActivity
                                                this.notes = descriptionOfActivity
                                            }
                                            milestoneActivitiesAndRoutines.add(activity)
                                        }
                                    }

                                    routinesArr.forEach { routine ->
                                        if (routine is Map<*, *>) {
                                            val nameOfRoutine = routine["name"] as? String
                                            val descriptionOfRoutine = routine["description"] as? String
                                            val routine = Task().apply {
                                                this.isRecurring = true
                                                this.name = nameOfRoutine
                                                this.notes = descriptionOfRoutine
                                            }
                                            milestoneActivitiesAndRoutines.add(routine)
                                        }
                                    }
                                    milestone.relatedActivities = milestoneActivitiesAndRoutines
                                    resultMilestones.add(milestone)
                                }
                            }

                            // If no milestone passed the type checks, the result falls through to
                            // the Error branch below.
                            if (resultMilestones.isEmpty()) {
                                isParsedSuccessfully = false
                            } else {
                                // This must run before saveIdOfGoalWithGPTCreatedPlan. Otherwise
                                // the goal's id would already be saved, and the first plan for a
                                // SMART goal would be counted.
                                if(goal.shouldIncrementNumberOfGenerations()) incrementNumberOfGenerationsThisMonth()
                                // Recording the id makes any later plan for this same goal count
                                // toward the monthly limit.
                                saveIdOfGoalWithGPTCreatedPlan(goal)
                                onGPTDataActionPlanGPTResponse?.invoke(resultMilestones)
                                onGPTState?.invoke(GPTResponse.Success)
                            }
                        }
                    } else {
                        // A truncated or otherwise non-"stop" reply is treated as a parse failure.
                        isParsedSuccessfully = false
                    }

                    if (!isParsedSuccessfully) {
                        onGPTDataActionPlanGPTResponse?.invoke(emptyList())
                        onGPTState?.invoke(GPTResponse.Error)
                    }
                }
            } else {
                onGPTDataActionPlanGPTResponse?.invoke(emptyList())
                onGPTState?.invoke(GPTResponse.Failure)
            }
        }
    }

    /**
     * Premium accounts get 15 plans a month. Any other plan, or no current account, gets 5.
     */
    private fun numberOfAvailableGoalPlans() : Int {
        val userAccount = Account.currentAccount()
        return if(userAccount?.plan == Account.Plan.Premium) return 15 else 5
    }
    private fun numberOfGoalPlansThisMonth() : Int {
        // Counts are keyed by the string form of the current month, and a month with no entry
        // counts as 0.
        return PrefManager.gptNumberOfGenerationsThisMonth[Date().month().toString()] ?: 0
    }
    /**
     * The stored map is rebuilt each time with a single entry for the current month, so counts for
     * any other month are dropped. A new month therefore starts at 1.
     */
    internal fun incrementNumberOfGenerationsThisMonth() {
        var tempCurrentGenerations = PrefManager.gptNumberOfGenerationsThisMonth
        val currentMonth = Date().month().toString()

        if(tempCurrentGenerations.isEmpty()) {
            tempCurrentGenerations = mapOf(currentMonth to 1)
        }
        else {
            val oldGenerations = if(tempCurrentGenerations.keys.contains(currentMonth)) {
                tempCurrentGenerations[currentMonth] ?: 0
            } else {
                0
            }

            // For example, a stored count of 4 for the current month is saved back as 5.
            tempCurrentGenerations = mapOf(currentMonth to oldGenerations + 1)
        }

        // save
        PrefManager.gptNumberOfGenerationsThisMonth = tempCurrentGenerations
    }
    /**
     * For example, a non-premium user with 3 generations this month has 5 - 3 = 2 left. Nothing
     * here clamps the result, so it goes below zero once the count passes the limit.
     */
    fun numberOfRemainingGoalPlans() : Int {
        return numberOfAvailableGoalPlans() - numberOfGoalPlansThisMonth()
    }
    /**
     * This reads and writes PrefManager directly, so the value is shared by every instance and
     * persists across sessions.
     */
    var isFreeTrialUsed: Boolean
        get() = PrefManager.isGPTFreeTrialUsed
        set(value) {
            PrefManager.isGPTFreeTrialUsed = value
        }
    /**
     * A plan is counted when the goal is not SMART, or when a plan was already generated for this
     * goal's objectId. So only the first plan for a SMART goal is free.
     */
    private fun Goal.shouldIncrementNumberOfGenerations() : Boolean {
        // A null stored list counts as "not generated".
        val isAlreadyGeneratedPlan = PrefManager.idsOfGoalsWithGPTCreatedPlans?.contains(objectId) == true
        return !this.isSMART || isAlreadyGeneratedPlan
    }

    /**
     * A goal id is added at most once, and preferences are written only when the id is new.
     */
    private fun saveIdOfGoalWithGPTCreatedPlan(goal: Goal) {
        var tempIds = PrefManager.idsOfGoalsWithGPTCreatedPlans
        if(tempIds == null) tempIds = mutableListOf()

        if(!tempIds.contains(goal.objectId)) {
            // add current goal id to list
            tempIds.add(goal.objectId)

            // save the list back to pref
            PrefManager.idsOfGoalsWithGPTCreatedPlans = tempIds
        }
    }

    /**
     * Parses a single JSON object into a map. Unlike convertToArray, it has no catch, so a Gson
     * parse error propagates to the caller.
     */
    private fun jsonStringToMapWithGson(json: String): Map<String, Any?> {
        val gson = Gson()
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        return gson.fromJson(json, type)
    }
    /**
     * Tolerates prose or code fences around the reply by cutting from the first '[' to the last
     * ']'. For example, "Here you go: [{...}] Enjoy" is reduced to "[{...}]".
     */
    internal fun convertToArray(input: String): List<Map<String, Any?>>? {
        // Find the index of the first `[` and the last `]`
        val startIndex = input.indexOfFirst { it == '[' }
        val endIndex = input.indexOfLast { it == ']' }

        // Check if valid JSON array markers are found
        if (startIndex == -1 || endIndex == -1) {
            // A reply with no opening or no closing bracket yields null rather than an empty list.
            return null
        }

        // Extract the substring containing the JSON array
        val jsonArray = input.substring(startIndex, endIndex + 1)

        // Convert the JSON array to a list of maps
        return try {
            val gson = Gson()
            val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
            // Values come back as Gson's generic types: strings, Doubles, nested maps and
            // ArrayLists. This is why the callers cast and type-check each field.
            gson.fromJson(jsonArray, type)
        } catch (e: Exception) {
            // Malformed JSON between the brackets is reported as null, which the callers treat
            // like an empty result.
            null
        }
    }
}
