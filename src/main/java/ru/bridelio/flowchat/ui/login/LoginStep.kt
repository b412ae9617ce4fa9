/*
 * Names the four login steps: Email, Code, Password and Profile.
 */
package ru.bridelio.flowchat.ui.login

enum class LoginStep { Email, Code, Password, Profile }
