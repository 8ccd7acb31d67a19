package com.aldevex.contacts.ui

import androidx.appcompat.app.AppCompatActivity

/** The contacts screen (smallest form: the carts screen opens it; its content is the contacts area's). */
class ContactsActivity : AppCompatActivity()
