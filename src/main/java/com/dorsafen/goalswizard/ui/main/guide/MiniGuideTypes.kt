/*
 * Supplies titled guide links for each MiniGuideType and picks one of three link sets from the app
 * flavour that ApplicationUtil reports. getMiniGuideType is the only public entry point. It
 * chooses a flavour-specific dispatcher, which maps the requested type to one of that flavour's
 * section builders or to all four of them. Each builder returns a Pair of its section's type and a
 * newly built array of MiniGuideItem title and URL entries, so calls share no state. A single type
 * yields a one-element list, while All yields four pairs in the fixed order Goals, Activities,
 * DailyExecution, Journaling.
 */
package com.dorsafen.goalswizard.ui.main.guide

import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.wizard.database.models.MiniGuideItem

// Http links for Mini Guide Types, chosen by app flavour
object MiniGuideTypes {

    /**
     * Returns a list of sections, each tagged with its type. The list has one entry for a single
     * type and four for All, and it is never empty, because every branch below wraps one pair or
     * combines four.
     */
    fun getMiniGuideType(type: MiniGuideType): List<Pair<MiniGuideType, Array<MiniGuideItem>>> {
        // The flavour checks run in this order, so if both checks were true the success set would
        // win. When neither is true, the productivity set is used as the fallback rather than
        // raising an error.
        return if (ApplicationUtil.isSuccessWizard()) getMiniGuideSuccessType(type)
        else if (ApplicationUtil.isGoalsWizard()) getMiniGuideGoalsType(type)
        else getMiniGuideProductivityType(type)
    }

    /**
     * Maps a requested type to the success flavour's builders. For example, Journaling gives a
     * list holding one pair with three items, while All gives all four sections.
     */
    private fun getMiniGuideSuccessType(type: MiniGuideType): List<Pair<MiniGuideType, Array<MiniGuideItem>>> {
        // The when has no else branch, so adding a value to MiniGuideType stops compilation here
        // and in the other two dispatchers until each one handles it.
        return when (type) {
            // listOf wraps the single pair so that every branch shares the list return type that
            // the All case needs.
            MiniGuideType.Goals -> listOf(getMiniGuideSuccessGoals())
            MiniGuideType.Activities -> listOf(getMiniGuideSuccessActivities())
            MiniGuideType.DailyExecution -> listOf(getMiniGuideSuccessDailyExecution())
            // Journaling is the smallest success section, so asking for it alone returns a
            // one-element list whose array holds just three items.
            MiniGuideType.Journaling -> listOf(getMiniGuideSuccessJournaling())
            // All returns the combined list directly, without another listOf wrapper, because it
            // is already a list of pairs.
            MiniGuideType.All -> getMiniGuideSuccessAll()
        }
    }

    // Http links for success quick guides
    private fun getMiniGuideSuccessGoals(): Pair<MiniGuideType, Array<MiniGuideItem>> {

        // Eight goal items. The first element of the pair repeats the section's type, so each
        // array stays labelled even when it sits inside the combined All list.
        return Pair(
            MiniGuideType.Goals, arrayOf(
                MiniGuideItem(
                    "The \"My Goals\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=7b3af621e2&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to add Goals",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=44d76905d3&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to add Milestones",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=10b756c3b0&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "The \"My Plan\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=e0df8728de&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to add Activities to Milestones",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=fdd194803a&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to add Projects",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=1fd6367bb1&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to track your Goal Progress",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=10e6a600ed&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to create a Goal Plan with ChatGPT",
                    "https://us2.campaign-archive.com/?e=[UNIQID]&u=MAILCHIMP_ACCOUNT_ID&id=f3e14b55ee"
                )
            )
        )
    }

    /**
     * Success Activities section with six items. Its titles say Habits & Routines where the other
     * two flavours say only Routines, and it alone has a Daily Ritual entry.
     */
    private fun getMiniGuideSuccessActivities(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        // Some URLs here end with an e=[UNIQID] parameter and some do not. The strings are
        // returned verbatim, and nothing in this object substitutes anything into them.
        return Pair(
            MiniGuideType.Activities, arrayOf(
                MiniGuideItem(
                    "The \"Habits & Routines\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=a0f78a9fa3"
                ),
                MiniGuideItem(
                    "How to create new Habits & Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=3d34b219ce&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to create a Daily Ritual",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=d874d34411&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "Repetition options for Habits & Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=19e1998c07"
                ),
                MiniGuideItem(
                    "How to track your performance with Habits & Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=28ab4e58da"
                ),
                MiniGuideItem(
                    "How to create a To-Do List",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=608983b7d9&e=[UNIQID]"
                )
            )
        )
    }

    /**
     * Success DailyExecution section. At eleven items it is this flavour's largest section and
     * makes up most of the 28 items in the success All list.
     */
    private fun getMiniGuideSuccessDailyExecution(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        // arrayOf builds a new array on every call, so a caller that reorders or overwrites
        // entries does not change what later calls return.
        return Pair(
            MiniGuideType.DailyExecution, arrayOf(
                MiniGuideItem(
                    "The \"Today\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=68a20603da"
                ),
                MiniGuideItem(
                    "How to \"Start My Day\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=b98fe60365"
                ),
                MiniGuideItem(
                    "How to \"End My Day\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=d32f64561b"
                ),
                MiniGuideItem(
                    "How to use the Timekeeper",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=5dc027f53c"
                ),
                MiniGuideItem(
                    "How to use \"Settings & Support\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=b709c9f552"
                ),
                MiniGuideItem(
                    "How to use the Calendar",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=e2e78d4ca6"
                ),
                MiniGuideItem(
                    "How to Sync with Google Calendar",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=cfa091bdec"
                ),
                MiniGuideItem(
                    "Calendar Sync FAQ",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=8f768aa86d&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to use \"Reality Check\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=ca959dea3c"
                ),
                MiniGuideItem(
                    "How to use Collaboration Features",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=8b4b0f4929"
                ),
                MiniGuideItem(
                    "How to use the Time Log",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=7bc3bfecea"
                )

            )
        )
    }

    /**
     * Success Journaling section with three items. The same three titles, in the same order,
     * appear in the other two flavours' Journaling builders with different URLs.
     */
    private fun getMiniGuideSuccessJournaling(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        return Pair(
            MiniGuideType.Journaling, arrayOf(
                MiniGuideItem(
                    "How to Journal with the \"Diary\" Function",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=1582161fd1"
                ),
                MiniGuideItem(
                    "How to Journal with the \"Notes\" Function",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=1bcf0d6611"
                ),
                MiniGuideItem(
                    "How to use the Mood Meter",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=22d8ac96b0"
                )

            )
        )
    }

    private fun getMiniGuideSuccessAll(): List<Pair<MiniGuideType, Array<MiniGuideItem>>> {
        // The empty list is typed as the pairs, so each
        // following + appends one Pair as a single element through List.plus(element) and does not
        // flatten its array. The result is a new four-element list, always in the order Goals,
        // Activities, DailyExecution, Journaling, holding 8 + 6 + 11 + 3 = 28 items in all.
        return listOf<Pair<MiniGuideType, Array<MiniGuideItem>>>() +
                getMiniGuideSuccessGoals() +
                getMiniGuideSuccessActivities() +
                getMiniGuideSuccessDailyExecution() +
                getMiniGuideSuccessJournaling()
    }
    // end of success quick guide

    // Http links for goals quick guides
    private fun getMiniGuideGoalsType(type: MiniGuideType): List<Pair<MiniGuideType, Array<MiniGuideItem>>> {
        // Same mapping as the success dispatcher, but backed by the goals flavour builders, which
        // differ only in the contents of their item arrays.
        return when (type) {
            // As in every dispatcher, a single section is wrapped in a one-element list, so
            // callers can iterate the result the same way whatever type they asked for.
            MiniGuideType.Goals -> listOf(getMiniGuideGoalsGoals())
            MiniGuideType.Activities -> listOf(getMiniGuideGoalsActivities())
            MiniGuideType.DailyExecution -> listOf(getMiniGuideGoalsDailyExecution())
            MiniGuideType.Journaling -> listOf(getMiniGuideGoalsJournaling())
            // All here totals 8 + 5 + 10 + 3 = 26 items across four pairs.
            MiniGuideType.All -> getMiniGuideGoalsAll()
        }
    }

    /**
     * Goals flavour Goals section. It has the same eight titles as the success version but puts
     * Projects ahead of the My Plan page, so item order differs between flavours.
     */
    private fun getMiniGuideGoalsGoals(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        // Only the last URL here carries e=[UNIQID], and it places that parameter before the
        // others. The string is returned unchanged, so the parameter order stays as written.
        return Pair(
            MiniGuideType.Goals, arrayOf(
                MiniGuideItem(
                    "The \"My Goals\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=bb98988aa9"
                ),
                MiniGuideItem(
                    "How to add Goals",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=a8a0f208b2"
                ),
                MiniGuideItem(
                    "How to add Milestones",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=c019833061"
                ),
                MiniGuideItem(
                    "How to add Projects",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=4e2280a0d9"
                ),
                MiniGuideItem(
                    "The \"My Plan\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=7e6eccf202"
                ),
                MiniGuideItem(
                    "How to add Activities to Milestones",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=cab1c2706d"
                ),
                MiniGuideItem(
                    "How to track your Goal Progress",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=2995cee054"
                ),
                MiniGuideItem(
                    "How to create a Goal Plan with ChatGPT",
                    "https://us2.campaign-archive.com/?e=[UNIQID]&u=MAILCHIMP_ACCOUNT_ID&id=655a3601bc"
                )
            )
        )
    }

    /**
     * Five activity items. Compared with the success flavour, this set has no Daily Ritual entry
     * and puts the To-Do List third instead of last.
     */
    private fun getMiniGuideGoalsActivities(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        // Kotlin accepts the trailing comma after the last MiniGuideItem, and it adds no element
        // to the array.
        return Pair(
            MiniGuideType.Activities, arrayOf(
                MiniGuideItem(
                    "The \"Activities\" Page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=b90ce5cec5&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to create new Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=59235002c6&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to create a To-Do List",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=3ed421af5e&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "Repetition options for Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=7d6d203319&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to Track your Performance with Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=3869983938&e=[UNIQID]"
                ),
            )
        )
    }

    /**
     * Ten daily-execution items, with Time Log fifth and the More page last. This flavour has no
     * Reality Check entry, unlike the other two.
     */
    private fun getMiniGuideGoalsDailyExecution(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        // Unlike the success DailyExecution section, every URL in this array ends with the
        // e=[UNIQID] parameter.
        return Pair(
            MiniGuideType.DailyExecution, arrayOf(
                MiniGuideItem(
                    "The \"Today\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=62fde98986&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to \"Start My Day\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=56b698edb3&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to \"End My Day\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=4ac4892986&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to use the Timekeeper",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=3e410e007b&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to use the Time Log",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=da036d0f66&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to use the Calendar",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=e5f651e74c&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to Sync with Google Calendar",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=0d787fcfb9&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "Calendar Sync FAQ",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=4eb241625a&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to use Collaboration Features",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=3e9057a58f&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to use the \"More\" page (Settings & Support)",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=bea62cb304&e=[UNIQID]"
                ),
            )
        )
    }

    /**
     * Three journaling items in the shared order Diary, Notes, Mood Meter. Each of their URLs ends
     * with e=[UNIQID].
     */
    private fun getMiniGuideGoalsJournaling(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        return Pair(
            MiniGuideType.Journaling, arrayOf(
                MiniGuideItem(
                    "How to Journal with the \"Diary\" Function",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=0f7bd5b512&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to Journal with the \"Notes\" Function",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=3860861174&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to use the Mood Meter",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=620575ab3c&e=[UNIQID]"
                ),
            )
        )
    }

    /**
     * Builds the goals flavour's All list by the same List.plus(element) chain as the success
     * version, giving four pairs in fixed section order.
     */
    private fun getMiniGuideGoalsAll(): List<Pair<MiniGuideType, Array<MiniGuideItem>>> {
        // Each builder runs once here, so the arrays in this list are fresh and are not shared
        // with any single-type result.
        return listOf<Pair<MiniGuideType, Array<MiniGuideItem>>>() +
                getMiniGuideGoalsGoals() +
                getMiniGuideGoalsActivities() +
                getMiniGuideGoalsDailyExecution() +
                getMiniGuideGoalsJournaling()
    }

    // end of goals quick guide

    // Http links for productivity quick guides
    private fun getMiniGuideProductivityType(type: MiniGuideType): List<Pair<MiniGuideType, Array<MiniGuideItem>>> {
        // This dispatcher is used whenever neither check in getMiniGuideType matches, so it also
        // covers any flavour not named there.
        return when (type) {
            // The Goals branch here returns only six items, because this flavour's Goals builder
            // leaves out two entries the other flavours include.
            MiniGuideType.Goals -> listOf(getMiniGuideProductivityGoals())
            MiniGuideType.Activities -> listOf(getMiniGuideProductivityActivities())
            MiniGuideType.DailyExecution -> listOf(getMiniGuideProductivityDailyExecution())
            MiniGuideType.Journaling -> listOf(getMiniGuideProductivityJournaling())
            // All here totals 6 + 5 + 12 + 3 = 26 items, the same total as the goals flavour but
            // split differently across sections.
            MiniGuideType.All -> getMiniGuideProductivityAll()
        }
    }

    /**
     * Six goal items, the fewest of the three flavours. There is no Projects entry and no Goal
     * Plan entry, and the remaining titles follow success-flavour order.
     */
    private fun getMiniGuideProductivityGoals(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        return Pair(
            MiniGuideType.Goals, arrayOf(
                MiniGuideItem(
                    "The \"My Goals\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=4c2717fa6b"
                ),
                MiniGuideItem(
                    "How to add Goals",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=128c82bc57"
                ),
                MiniGuideItem(
                    "How to add Milestones",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=4d5791d787"
                ),
                MiniGuideItem(
                    "The \"My Plan\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=8056e032d3"
                ),
                MiniGuideItem(
                    "How to add Activities to Milestones",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=388538fda3"
                ),
                MiniGuideItem(
                    "How to track your Goal Progress",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=b0e330496f"
                ),
            )
        )
    }

    /**
     * Five activity items with the same titles and order as the goals flavour. They differ only in
     * URLs and in the capitalisation of two titles.
     */
    private fun getMiniGuideProductivityActivities(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        // None of these URLs carries the e=[UNIQID] parameter, so the returned strings contain no
        // bracketed text at all.
        return Pair(
            MiniGuideType.Activities, arrayOf(
                MiniGuideItem(
                    "The \"Activities\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=e5df71d173"
                ),
                MiniGuideItem(
                    "How to create new Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=dd4e314878"
                ),
                MiniGuideItem(
                    "How to create a To-Do List",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=9ee4253c0f"
                ),
                MiniGuideItem(
                    "Repetition options for Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=b866ed9773"
                ),
                MiniGuideItem(
                    "How to track your Performance with Routines",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=3744652b61"
                ),
            )
        )
    }

    /**
     * Twelve items, the largest section in any flavour. It is the only one with an Advanced
     * Success Topics entry, placed between the More page and the Calendar.
     */
    private fun getMiniGuideProductivityDailyExecution(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        // Only three URLs here carry e=[UNIQID]: Today, Sync with Google Calendar and Calendar
        // Sync FAQ.
        return Pair(
            MiniGuideType.DailyExecution, arrayOf(
                MiniGuideItem(
                    "The \"Today\" page",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=45a004e3a6&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to \"Start My Day\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=78df659b96"
                ),
                MiniGuideItem(
                    "How to \"End My Day\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=9d1aa021ab"
                ),
                MiniGuideItem(
                    "How to use the Timekeeper",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=3b9ded099a"
                ),
                MiniGuideItem(
                    "How to use the \"More\" page (Settings & Support)",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=b0eb0ac637"
                ),
                MiniGuideItem(
                    "Advanced Success Topics",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=1ebf35c096"
                ),
                MiniGuideItem(
                    "How to use the Calendar",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=54177ba8a0"
                ),
                MiniGuideItem(
                    "How to Sync with Google Calendar",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=5a1d49af2c&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "Calendar Sync FAQ",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=c3f580d434&e=[UNIQID]"
                ),
                MiniGuideItem(
                    "How to use \"Reality Check\"",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=2472eb5999"
                ),
                MiniGuideItem(
                    "How to use Collaboration Features",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=856e08efc9"
                ),
                MiniGuideItem(
                    "How to use the Time Log",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=476099809d"
                ),
            )
        )
    }

    /**
     * Three journaling items in the shared order Diary, Notes, Mood Meter, with no e=[UNIQID]
     * parameter on any URL.
     */
    private fun getMiniGuideProductivityJournaling(): Pair<MiniGuideType, Array<MiniGuideItem>> {
        return Pair(
            MiniGuideType.Journaling, arrayOf(
                MiniGuideItem(
                    "How to Journal with the \"Diary\" Function",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=cea02352ef"
                ),
                MiniGuideItem(
                    "How to Journal with the \"Notes\" Function",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=ba17a53921"
                ),
                MiniGuideItem(
                    "How to use the Mood Meter",
                    "https://us2.campaign-archive.com/?u=MAILCHIMP_ACCOUNT_ID&id=240eda4b2b"
                ),
            )
        )
    }

    /**
     * The order of the + calls fixes the section order Goals, Activities, DailyExecution,
     * Journaling, so reordering them changes the order the caller receives.
     */
    private fun getMiniGuideProductivityAll(): List<Pair<MiniGuideType, Array<MiniGuideItem>>> {
        // The chain must start from the typed empty list. Starting from a Pair would fail to
        // compile, because the standard library defines no + operator between two Pair values.
        return listOf<Pair<MiniGuideType, Array<MiniGuideItem>>>() +
                getMiniGuideProductivityGoals() +
                getMiniGuideProductivityActivities() +
                getMiniGuideProductivityDailyExecution() +
                getMiniGuideProductivityJournaling()
    }
}
