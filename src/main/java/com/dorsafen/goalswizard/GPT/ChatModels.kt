package com.dorsafen.goalswizard.GPT

/** The request and answer of the chat-completion service, field names as the service writes them. */
data class ChatMessage(val role: String, val content: String)

data class ChatRequest(val model: String, val messages: List<ChatMessage>, val temperature: Double)

data class ChatChoice(val index: Int, val message: ChatMessage, val finish_reason: String?)

data class ChatResponse(val choices: List<ChatChoice>?)
