package com.dorsafen.goalswizard.GPT

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends one prompt to the chat-completion service. The callback runs on the main thread with Success and the
 * answer's choices, or with Failure and null when no answer came.
 */
class ChatRepository {

    fun sendPrompt(
        prompt: String,
        temperatureParam: Double = 0.7,
        callback: (GPTResponse, List<ChatChoice>?) -> Unit
    ) {
        val request = ChatRequest(ApiClient.model, listOf(ChatMessage("user", prompt)), temperatureParam)
        val call = try {
            ApiClient.chatService().createChatCompletion(request)
        } catch (e: Exception) {
            callback(GPTResponse.Failure, null)
            return
        }
        call.enqueue(object : Callback<ChatResponse> {
            override fun onResponse(call: Call<ChatResponse>, response: Response<ChatResponse>) {
                if (response.isSuccessful) {
                    callback(GPTResponse.Success, response.body()?.choices)
                } else {
                    callback(GPTResponse.Failure, null)
                }
            }

            override fun onFailure(call: Call<ChatResponse>, t: Throwable) {
                callback(GPTResponse.Failure, null)
            }
        })
    }
}
