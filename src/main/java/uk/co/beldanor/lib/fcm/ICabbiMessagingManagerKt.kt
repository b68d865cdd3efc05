package uk.co.beldanor.lib.fcm
