package ru.bridelio.flowchat.transport.ble
