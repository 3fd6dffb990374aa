package com.talsanix.app.ui.pages
