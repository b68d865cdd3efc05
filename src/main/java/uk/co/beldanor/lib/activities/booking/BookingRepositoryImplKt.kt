package uk.co.beldanor.lib.activities.booking
